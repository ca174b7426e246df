/*
 * Outgoing packet of type 14. addEntry collects (kind, length) pairs, and buildFields writes each
 * one as a separate field in the order the pairs were added.
 */
package ru.calbeto.connection.packet;

import java.util.Enumeration;
import java.util.Vector;

import ru.calbeto.app.BinaryUtils;

public final class EntryPacket extends Packet {
   private Vector entries;

   public EntryPacket() {
      this.type = 14;
      this.entries = new Vector();
   }

   public final void addEntry(byte kind, short length) {
      this.entries.addElement(new ru.calbeto.app.data.Packet(kind, length));
   }

   @Override
   protected final Vector buildFields() {
      Vector fields = super.buildFields();
      Enumeration items = this.entries.elements();

      while(items.hasMoreElements()) {
         ru.calbeto.app.data.Packet entry = (ru.calbeto.app.data.Packet)items.nextElement();
         // Each field is the short 0, the short 3, the kind byte and the length as a short. The
         // two leading constants are the same for every entry.
         fields.addElement(BinaryUtils.concatArrays(new byte[][]{BinaryUtils.shortToBytes(0), BinaryUtils.shortToBytes(3), {entry.kind}, BinaryUtils.shortToBytes(entry.length)}));
      }

      return fields;
   }
}
