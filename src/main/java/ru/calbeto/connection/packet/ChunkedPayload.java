/*
 * Outgoing packet of type 33 that describes one part of a multi-part message. buildFields writes
 * the header ints under tags 0-4 and 7 and the part type byte under tag 5. It then splits the
 * payload into repeated tag-6 byte fields, each no larger than ChunkLimits.maxChunkSize.
 */
package ru.calbeto.connection.packet;

import java.util.Vector;

import ru.calbeto.app.BinaryUtils;

public final class ChunkedPayload extends Packet implements LongLengthPacket {
   private int messageId;
   private int imageCount;
   private int imageIndex;
   private int partCount;
   private int partIndex;
   private byte partType;
   /**
    * Must be non-null, because buildFields reads its length directly.
    */
   private byte[] payload;
   private int sequence;

   public ChunkedPayload(int messageId, int imageCount, int imageIndex, int partCount, int partIndex, byte partType, int sequence, byte[] payload) {
      this.type = 33;
      this.messageId = messageId;
      this.imageCount = imageCount;
      this.imageIndex = imageIndex;
      this.partCount = partCount;
      this.partIndex = partIndex;
      this.partType = partType;
      this.payload = payload;
      this.sequence = sequence;
   }

   @Override
   protected final Vector buildFields() {
      Vector fields = super.buildFields();
      fields.add(BinaryUtils.packIntField(0, this.messageId));
      fields.add(BinaryUtils.packIntField(1, this.imageCount));
      fields.add(BinaryUtils.packIntField(2, this.imageIndex));
      fields.add(BinaryUtils.packIntField(3, this.partCount));
      fields.add(BinaryUtils.packIntField(4, this.partIndex));
      fields.add(BinaryUtils.packByteField(5, this.partType));
      // Tag 6 is left for the chunk fields appended below.
      fields.add(BinaryUtils.packIntField(7, this.sequence));

      // Split the payload into fields of at most maxChunkSize bytes
      int position;
      // Loops while more than maxChunkSize bytes remain after position, so the final chunk below
      // holds 1 to maxChunkSize bytes, or 0 for an empty payload. With 70000 bytes and a limit of
      // 32767, full chunks start at 0 and 32767, followed by a final chunk of 4466 bytes.
      for(position = 0; this.payload.length > ChunkLimits.maxChunkSize + position; position += ChunkLimits.maxChunkSize) {
         byte[] chunk = new byte[ChunkLimits.maxChunkSize];
         System.arraycopy(this.payload, position, chunk, 0, ChunkLimits.maxChunkSize);
         fields.addElement(BinaryUtils.packBytesField(6, chunk));
      }

      byte[] lastChunk = new byte[this.payload.length - position];
      System.arraycopy(this.payload, position, lastChunk, 0, this.payload.length - position);
      fields.addElement(BinaryUtils.packBytesField(6, lastChunk));
      return fields;
   }
}
