package ru.calbeto.connection.packet;

import java.util.Vector;

import ru.calbeto.app.BinaryUtils;

public final class ChunkedPayload extends Packet implements LongLengthPacket {
   private int sessionId2;
   private int width;
   private int height;
   private int columns;
   private int rows;
   private byte format;
   private byte[] payload;
   private int length;

   public ChunkedPayload(int sessionId2, int width, int height, int columns, int rows, byte format, int length, byte[] payload) {
      this.type = 33;
      this.sessionId2 = sessionId2;
      this.width = width;
      this.height = height;
      this.columns = columns;
      this.rows = rows;
      this.format = format;
      this.payload = payload;
      this.length = length;
   }

   @Override
   protected final Vector buildFields() {
      Vector fields = super.buildFields();
      fields.add(BinaryUtils.packIntField(0, this.sessionId2));
      fields.add(BinaryUtils.packIntField(1, this.width));
      fields.add(BinaryUtils.packIntField(2, this.height));
      fields.add(BinaryUtils.packIntField(3, this.columns));
      fields.add(BinaryUtils.packIntField(4, this.rows));
      fields.add(BinaryUtils.packByteField(5, this.format));
      fields.add(BinaryUtils.packIntField(7, this.length));

      // Split the payload into fields of at most maxChunkSize bytes
      int position;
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
