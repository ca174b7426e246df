/*
 * ByteValuePacket that always sends mode 21 with the given argument and keeps type 58.
 */
package ru.calbeto.connection.packet;

public final class TypedIntPacket extends ByteValuePacket implements TypedPacket
{
  public TypedIntPacket(byte mode, int argument) { super((byte) 21, argument); }
}
