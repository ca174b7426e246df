/*
 * Outgoing packet of type 59. It appends byte arrays supplied by the caller, each already encoded
 * as a field, then an optional index field.
 */
package ru.calbeto.connection.packet;

import java.util.Enumeration;
import java.util.Vector;

import ru.calbeto.app.BinaryUtils;

public final class BlobPacket extends Packet {
   private Vector blobs;
   private int index;

   public BlobPacket(int index, Vector blobs) {
      this.type = 59;
      this.blobs = blobs;
      this.index = index;
   }

   @Override
   protected final Vector buildFields() {
      Vector fields = super.buildFields();
      // A null list is skipped, and so are null entries inside it, so neither produces a field.
      if(this.blobs != null) {
         Enumeration items = this.blobs.elements();

         while(items.hasMoreElements()) {
            byte[] blob = (byte[])items.nextElement();
            if(blob != null) {
               fields.addElement(blob);
            }
         }
      }

      // A zero or negative index is left out; index 3 adds int field 4 after the blobs.
      if(this.index > 0) {
         fields.addElement(BinaryUtils.packIntField(4, this.index));
      }

      return fields;
   }
}
