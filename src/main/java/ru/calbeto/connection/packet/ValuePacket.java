/*
 * Decodes a packet of type 2 whose field 0 holds one byte at offset 4, returned as an int by
 * getValue.
 */
package ru.calbeto.connection.packet;

import ru.calbeto.app.BinaryUtils;

public final class ValuePacket extends BinaryPacket {
   private int value;

   public ValuePacket(byte[] data) {
      super(data);
      this.type = 2;
   }

   @Override
   protected final void parseField(int field, byte[] data) {
      switch(field) {
      case 0:
         // The byte is sign-extended, so stored bytes above 127 read as negative. value stays 0 if
         // field 0 never arrives.
         this.value = BinaryUtils.readByteAt(data, 4);
         return;
      default:
         super.parseField(field, data);
      }
   }

   public final int getValue() {
      return this.value;
   }
}
