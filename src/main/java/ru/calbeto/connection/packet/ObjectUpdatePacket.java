/*
 * Incoming packet of type 17. Field 1 describes one record, which is stored in TableCache. Field 2
 * sets a table's width and, optionally, its name, then notifies TableCache about that table.
 */
package ru.calbeto.connection.packet;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.app.data.Table;
import ru.calbeto.app.data.TableCache;

public final class ObjectUpdatePacket extends BinaryPacket
{

  public ObjectUpdatePacket(byte[] data)
  {
    super(data);
    this.type = 17;
  }

  protected final void parseField(int index, byte[] field)
  {
    switch (index)
    {
      case 1:
      {
        int offset = 4;
        // Fields are read one after another. Each string starts with a 2-byte length, so the
        // offset advances by that length plus 2. A name of length 5 starting at offset 6 moves the
        // offset to 13.
        short id = (short)BinaryUtils.readShortAt(field, offset);
        offset += 2;
        String name = BinaryUtils.readStringField(field, offset);
        offset += BinaryUtils.readShortAt(field, offset) + 2;

        byte role = BinaryUtils.readByteAt(field, offset);
        offset++;
        int recordId = BinaryUtils.readIntAt(field, offset);
        offset += 4;
        int recordFlags = BinaryUtils.readIntAt(field, offset);
        offset += 4;
        String tag = BinaryUtils.readStringField(field, offset);
        offset += BinaryUtils.readShortAt(field, offset) + 2;
        String details = BinaryUtils.readStringField(field, offset);

        TableCache.storeRecord(id, name, tag, role, recordId, recordFlags, details);

        break;
      }

      case 2:
      {
        short id = (short)BinaryUtils.readShortAt(field, 4);
        // An existing table is fetched, and a missing one is created with the width read from
        // offset 6.
        Table table = TableCache.hasTable(id)
                      ? TableCache.requestTable(id, null)
                      : TableCache.getOrCreateTable(id, BinaryUtils.readIntAt(field, 6));
        // Width is assigned even to a table that already existed, so the newest packet always
        // wins.
        table.width = BinaryUtils.readIntAt(field, 6);
        // Fields of 12 bytes or fewer carry no name, and then the table keeps its old name.
        if (12 < field.length) table.name = BinaryUtils.readStringField(field, 10);

        TableCache.notifyTable(BinaryUtils.readShortAt(field, 4));
        break;
      }

      default:
        super.parseField(index, field);
        break;
    }
  }

}
