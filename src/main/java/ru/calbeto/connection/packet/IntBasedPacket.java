/*
 * Packet whose whole content is one integer in field 0. Parsing fills value and building writes it
 * back, while subclasses set the type.
 */
package ru.calbeto.connection.packet;

import java.util.Vector;

import ru.calbeto.app.BinaryUtils;

public class IntBasedPacket extends Packet
{
  public int value;

  /**
   * Used for outgoing packets; type stays 0 unless the subclass assigns it.
   */
  IntBasedPacket(int value)
  {
    this.value = value;
  }

  protected IntBasedPacket(byte data[])
  {
    super(data);
  }

  protected void parseField(int index, byte field[])
  {
    switch (index)
    {
      case 0:
        value = BinaryUtils.readIntAt(field, 4);
        break;

      default:
        super.parseField(index, field);
        break;
    }
  }

  /**
   * Final, so subclasses cannot add further fields to the encoded form.
   */
  protected final Vector buildFields()
  {
    Vector fields = super.buildFields();
    fields.addElement(BinaryUtils.packIntField(0, value));
    return fields;
  }
}
