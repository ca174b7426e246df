/*
 * Decodes a type-6 packet field by field into private values read back only through getters;
 * unknown indexes go to BinaryPacket.
 */
package ru.calbeto.connection.packet;

import ru.calbeto.app.BinaryUtils;

public final class MessagePacket extends BinaryPacket {
   private String name;
   private String label;
   private int ackId;
   private int itemHeight;
   private boolean visible;
   private int delaySeconds;

   public MessagePacket(byte[] data) {
      super(data);
      this.type = 6;
   }

   @Override
   protected final void parseField(int field, byte[] data) {
      switch(field) {
      case 0:
         this.name = BinaryUtils.readStringField(data, 2);
         return;
      case 1:
         this.ackId = BinaryUtils.readIntAt(data, 4);
         return;
      case 2:
         this.itemHeight = BinaryUtils.readIntAt(data, 4);
         return;
      case 3:
         this.label = BinaryUtils.readStringField(data, 2);
         return;
      case 4:
         this.delaySeconds = BinaryUtils.readIntAt(data, 4);
         return;
      case 5:
         // Only a byte of exactly 1 makes it visible; 0, 2 or any other value leaves it false.
         boolean flag = false;
         if(BinaryUtils.readByteAt(data, 4) == 1) {
            flag = true;
         }

         this.visible = flag;
         return;
      default:
         super.parseField(field, data);
      }
   }

   /**
    * Null when the packet carried no field 0.
    */
   public final String getName() {
      return this.name;
   }

   public final String getLabel() {
      return this.label;
   }

   /**
    * 0 when field 1 was absent, indistinguishable from a sent 0.
    */
   public final int getAckId() {
      return this.ackId;
   }

   public final int getItemHeight() {
      return this.itemHeight;
   }

   /**
    * Returned as sent; no conversion to milliseconds happens here.
    */
   public final int getDelaySeconds() {
      return this.delaySeconds;
   }

   /**
    * False if field 5 was missing.
    */
   public final boolean isVisible() {
      return this.visible;
   }
}
