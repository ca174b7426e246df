/*
 * Incoming packet of type 3 whose field 0 holds an 8-byte value at offset 4; other fields go to
 * the base parser.
 */
package ru.calbeto.connection.packet;

import ru.calbeto.app.BinaryUtils;

public final class TimestampPacket extends BinaryPacket
{
  public long timestamp;

  public TimestampPacket(byte[] data)
  {
    super(data);
    this.type = 3;
  }

  protected final void parseField(int index, byte[] field)
  {
    switch (index)
    {
      case 0:
        timestamp = BinaryUtils.readLongAt(field, 4);
        break;
      default:
        super.parseField(index, field);
    }
  }

}
