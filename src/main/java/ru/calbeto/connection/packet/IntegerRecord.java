/*
 * Outgoing packet of type 67 that holds a single int, written with packIntPair under key 0 after
 * the base fields.
 */
package ru.calbeto.connection.packet;

import java.util.Vector;

import ru.calbeto.app.BinaryUtils;

public final class IntegerRecord extends Packet {
   private int value;

   public IntegerRecord(int value) {
      this.type = 67;
      this.value = value;
   }

   @Override
   protected final Vector buildFields() {
      Vector fields = super.buildFields();
      fields.addElement(BinaryUtils.packIntPair(0, this.value));
      return fields;
   }
}
