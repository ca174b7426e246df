/*
 * Packet that has only a type, so it encodes to the header plus any shared optional fields.
 */
package ru.calbeto.connection.packet;

public final class SimplePacket extends Packet
{

  public SimplePacket(int type)
  {
    super();
    this.type = type;
  }

}
