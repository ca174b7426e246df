/*
 * Holds a packet's kind, declared length, flags and payload bytes. data starts as null.
 */
package ru.calbeto.app.data;

public final class Packet 
{
  public byte[] data;
  public byte kind;
  public byte flags;
  public short length;
 
  public Packet( byte type, short length )
  {
    this.length = length;
    kind = type;
  }
}
