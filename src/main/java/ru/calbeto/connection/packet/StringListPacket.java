/*
 * Outgoing packet of type 65. It writes each string as field 0 in order, then the code as field 1
 * and the flag byte as field 2.
 */
package ru.calbeto.connection.packet;

import java.util.Enumeration;
import java.util.Vector;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.support.misc.TextFormat;

public final class StringListPacket extends Packet
{

  private int code;

  private byte flag;

  private Vector values;

  private byte stringTag = 0;

  private byte intTag = 1;

  private byte byteTag = 2;

  public StringListPacket(int code, Vector values, byte flag)
  {
    this.type = 65;
    // A list holding a single empty string counts as no list, so [""] writes no field 0 at all.
    // Elements must be Strings or the cast fails.
    if (values == null || (values.size() == 1 && TextFormat.isNullOrEmpty((String)values.elementAt(0)))) this.values = null;
    else
      this.values = values;
    this.code = code;
    this.flag = flag;
  }


  protected final Vector buildFields()
  {
    Vector outFields = super.buildFields();
    if (values != null)
    {
      Enumeration valueItems = values.elements();
      while (valueItems.hasMoreElements()) outFields.addElement(BinaryUtils.packStringField(stringTag, (String)valueItems.nextElement()));
    }
    // The code and flag are always written, even when there are no strings.
    outFields.addElement(BinaryUtils.packIntPair(intTag, code));
    outFields.addElement(BinaryUtils.packByteField(byteTag, flag));
    return outFields;
  }

}
