/*
 * Decodes a packet of type 60 into a list of RecordInfo items, one per field 0. Field 1 sets the
 * inherited flags byte.
 */
package ru.calbeto.connection.packet;

import java.util.Vector;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.app.RecordInfo;

public final class ItemList extends BinaryPacket {
   private Vector items;

   public ItemList(byte[] data) {
      super(data);
      this.type = 60;
   }

   @Override
   protected final void parseField(int field, byte[] data) {
      // Created before any field is handled. getItems also creates the list lazily, so callers
      // never get null.
      if(this.items == null) {
         this.items = new Vector();
      }

      switch(field) {
      case 0:
         Vector list = this.items;
         // Byte 4 is the item kind. RecordInfo parses from byte 5, and its kind is then replaced
         // with this byte.
         byte kind = BinaryUtils.readByteAt(data, 4);
         RecordInfo record = RecordInfo.parse(data, 4 + 1);
         record.kind = kind;
         list.addElement(record);
         return;
      case 1:
         this.flags = BinaryUtils.readByteAt(data, 4);
         return;
      default:
         super.parseField(field, data);
      }
   }

   public final Vector getItems() {
      if(this.items == null) {
         this.items = new Vector();
      }

      return this.items;
   }
}
