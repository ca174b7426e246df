/*
 * Builds an outgoing type-16 request: addEntry queues pairs as SoundEntry objects, and buildFields
 * appends one field per queued entry after the parent's fields, in insertion order.
 */
package ru.calbeto.connection.packet;

import java.util.Enumeration;
import java.util.Vector;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.support.misc.SoundEntry;
import ru.calbeto.support.misc.TextFormat;

public final class TableRequestPacket extends Packet {
   private Vector entries;

   public TableRequestPacket() {
      this.type = 16;
      this.entries = new Vector();
   }

   public final void addEntry(int tableId, String key) {
      this.entries.addElement(new SoundEntry(tableId, key));
   }

   @Override
   protected final Vector buildFields() {
      Vector fields = super.buildFields();
      Enumeration items = this.entries.elements();

      while(items.hasMoreElements()) {
         SoundEntry entry = (SoundEntry)items.nextElement();
         if(TextFormat.isNullOrEmpty(entry.path)) {
            // With no path, the field is just the packed int pair of 0 and resId.
            fields.addElement(BinaryUtils.packIntPair(0, entry.resId));
         } else {
            byte[] pathBytes = BinaryUtils.packUtf8String(entry.path);
            // With a path: short 1, then the packed path's length + 2, resId as a short and the
            // path; 5 path bytes give 7.
            fields.addElement(BinaryUtils.concatArrays(new byte[][]{BinaryUtils.shortToBytes(1), BinaryUtils.shortToBytes(pathBytes.length + 2), BinaryUtils.shortToBytes(entry.resId), pathBytes}));
         }
      }

      return fields;
   }
}
