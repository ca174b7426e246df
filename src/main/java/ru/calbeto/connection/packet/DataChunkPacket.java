/*
 * Packet of type 26 carrying a byte payload and a position, and marked LongLengthPacket, so its
 * header length takes 4 bytes. When parsed, repeated field 2 entries are joined in arrival order.
 * When built, the payload is split into field 2 entries no larger than ChunkLimits.maxChunkSize.
 */
package ru.calbeto.connection.packet;

import java.util.Vector;

import ru.calbeto.app.BinaryUtils;

public final class DataChunkPacket extends Packet implements LongLengthPacket
{

  private byte[] data;

  private int position;

  /**
   * Sent as field 1 and defaults to 1 unless field 1 is parsed.
   */
  private int revision = 1;

  public DataChunkPacket(int position, int size, byte[] data)
  {
    this.data = data;
    this.position = position;
    this.type = 26;
  }

  protected final void parseField(int index, byte[] field)
  {
    switch (index)
    {
      case 1:
        revision = BinaryUtils.readIntAt(field, 4);
        break;
      case 2:
        // Each further field 2 is appended after the bytes already collected, so the order of the
        // fields defines the order of the payload.
        if (data == null) data = BinaryUtils.unpackPayload(field);
        else
        {
          byte[] append = BinaryUtils.unpackPayload(field);
          byte[] dataBlock = new byte[data.length + append.length];
          System.arraycopy(data, 0, dataBlock, 0, data.length);
          System.arraycopy(append, 0, dataBlock, data.length, append.length);
          data = dataBlock;
        }
        break;
      case 3:
        position = BinaryUtils.readIntAt(field, 4);
        break;
      default:
        super.parseField(index, field);
    }
  }

  protected final Vector buildFields()
  {
    Vector outFields = super.buildFields();
    outFields.addElement(BinaryUtils.packIntField(1, revision));
    // A position of 0 is not written, so the receiver's default stands in for it.
    if (position != 0) outFields.addElement(BinaryUtils.packIntField(3, position));

    // Example: 2500 bytes with a limit of 1000 give chunks of 1000, 1000 and 500.
    int chunkOffset = 0;
    // The strict comparison leaves the last full or partial piece to the tail step below. With
    // 2000 bytes and a limit of 1000, the loop emits one chunk (2000 > 1000, but 2000 > 2000
    // fails) and the tail emits the other 1000.
    while (data.length > ChunkLimits.maxChunkSize + chunkOffset)
    {
      byte[] chunk = new byte[ChunkLimits.maxChunkSize];
      System.arraycopy(data, chunkOffset, chunk, 0, ChunkLimits.maxChunkSize);
      outFields.addElement(BinaryUtils.packBytesField(2, chunk));
      chunkOffset += ChunkLimits.maxChunkSize;
    }

    // The tail is always emitted, so an empty payload still produces one empty field 2.
    byte[] chunk = new byte[data.length - chunkOffset];
    System.arraycopy(data, chunkOffset, chunk, 0, data.length - chunkOffset);
    outFields.addElement(BinaryUtils.packBytesField(2, chunk));
    return outFields;
  }

}
