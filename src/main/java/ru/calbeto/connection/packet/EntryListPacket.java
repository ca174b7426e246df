/*
 * Incoming packet of type 15 that turns each field 0 into one entry object and appends it to
 * entries in the order received. entries stays null until the first field 0 arrives.
 */
package ru.calbeto.connection.packet;

import java.util.Vector;

import ru.calbeto.app.BinaryUtils;

public final class EntryListPacket extends BinaryPacket
{
  public Vector entries;

  public EntryListPacket(byte[] data)
  {
    super(data);
    this.type = 15;
  }

  protected final void parseField(int index, byte[] field)
  {
    switch (index) {
      case 0:
        // The view type and status bytes sit at offsets 4 and 5, and the record count is a short
        // at 6; the payload starts at 8.
        byte viewType = BinaryUtils.readByteAt(field, 4);
        byte status = BinaryUtils.readByteAt(field, 5);
        short records = (short)BinaryUtils.readShortAt(field, 6);

        ru.calbeto.app.data.Packet entry = new ru.calbeto.app.data.Packet(viewType, records);
        // The short at offset 2 counts 4 bytes beyond the payload. For example, a value of 10
        // gives 6 payload bytes, which needs a field of at least 14 bytes and copies bytes 8 to
        // 13.
        int dataLength = BinaryUtils.readShortAt(field, 2) - 4;
        if (dataLength < 0 || dataLength > field.length - 8)
          throw new IllegalArgumentException("Некорректная длина данных: " + dataLength);
        entry.data = new byte[dataLength];
        System.arraycopy(field, 8, entry.data, 0, entry.data.length);

        entry.flags = status;
        if (entries == null) entries = new Vector();
        entries.addElement(entry);
        break;
      default:
        super.parseField(index, field);
    }
  }

}
