/*
 * Incoming result of type 32. Field 0 is a code, field 1 a count and field 2 a message. A field
 * that is absent leaves 0 or null.
 */
package ru.calbeto.connection.packet;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.app.controller.ScreenState;
import ru.calbeto.support.misc.TextFormat;

public class ResultPacket extends BinaryPacket
{
  private int code;

  private String message;

  private int count;

  public ResultPacket(byte[] data)
  {
    super(data);
    this.type = 32;
  }

  protected void parseField(int index, byte[] field)
  {
    switch (index)
    {
      case 0:
        code = BinaryUtils.readIntAt(field, 4);
        break;
      case 1:
        count = BinaryUtils.readIntAt(field, 4);
        break;
      case 2:
        // Strings are read from offset 2, where their length prefix sits, while integers are read
        // at offset 4.
        message = BinaryUtils.readStringField(field, 2);
        break;
      default:
        super.parseField(index, field);
        break;
    }
  }

  public final int getCode()
  {
    return code;
  }

  public final String getMessage()
  {
    return message;
  }

  /**
   * Returns false both when no message field arrived and when it was empty.
   */
  public final boolean hasMessage()
  {
    return !TextFormat.isNullOrEmpty(message);
  }

  public final int getCount()
  {
    return count;
  }

  /**
   * Not final, so subclasses can supply details; this class returns null.
   */
  public ScreenState getDetails()
  {
    return null;
  }

}
