/*
 * Outgoing packet of type 58 that holds a one-byte mode in field 0 and an integer argument in
 * field 1.
 */
package ru.calbeto.connection.packet;

import java.util.Vector;

import ru.calbeto.app.BinaryUtils;

public class ByteValuePacket extends Packet
{
  private byte mode;

  private int argument;

  /**
   * The int mode is narrowed to its low byte, so 300 becomes 44.
   */
  public ByteValuePacket(int mode, int value) { this(Integer.valueOf(mode).byteValue(), value); }

  public ByteValuePacket(byte mode, int argument)
  {
    this.type = 58;
    this.mode = mode;
    this.argument = argument;
  }


  protected final Vector buildFields()
  {
    Vector outFields = super.buildFields();
    outFields.addElement(BinaryUtils.packByteField(0, mode));
    // A zero or negative argument is left out of the packet entirely.
    if (argument > 0) outFields.addElement(BinaryUtils.packIntField(1, argument));
    return outFields;
  }

  public final byte getMode() { return mode; }
  
}
