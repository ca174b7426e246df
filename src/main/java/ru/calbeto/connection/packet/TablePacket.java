/*
 * Binary packet of type 1. Its getTable returns null here, and because the class is not final a
 * subclass can supply a table.
 */
package ru.calbeto.connection.packet;

import java.util.Hashtable;

public class TablePacket extends BinaryPacket {
   public TablePacket(byte[] data) {
      super(data);
      this.type = 1;
   }

   public Hashtable getTable() {
      return null;
   }
}
