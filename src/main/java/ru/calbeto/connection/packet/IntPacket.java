/*
 * Outgoing packet of type 34 that writes one integer in field 0. It has no constructor from bytes.
 */
package ru.calbeto.connection.packet;

import java.util.Vector;

import ru.calbeto.app.BinaryUtils;

public final class IntPacket extends Packet
{
  private int value;

  public IntPacket(int value)
  {
    this.type = 34;
    this.value = value;
  }


  protected final Vector buildFields()
  {
    Vector outFields = super.buildFields();
    outFields.addElement(BinaryUtils.packIntField(0, value));
    return outFields;
  }

}
