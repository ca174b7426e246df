package ru.calbeto.connection.packet;

import ru.calbeto.app.BinaryUtils;

public final class MessagePacket extends BinaryPacket {
   private String name;
   private String label;
   private int itemWidth;
   private int itemHeight;
   private boolean visible;
   private int depth;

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
         this.itemWidth = BinaryUtils.readIntAt(data, 4);
         return;
      case 2:
         this.itemHeight = BinaryUtils.readIntAt(data, 4);
         return;
      case 3:
         this.label = BinaryUtils.readStringField(data, 2);
         return;
      case 4:
         this.depth = BinaryUtils.readIntAt(data, 4);
         return;
      case 5:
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

   public final String getName() {
      return this.name;
   }

   public final String getLabel() {
      return this.label;
   }

   public final int getItemWidth() {
      return this.itemWidth;
   }

   public final int getItemHeight() {
      return this.itemHeight;
   }

   public final int getDepth() {
      return this.depth;
   }

   public final boolean isVisible() {
      return this.visible;
   }
}
