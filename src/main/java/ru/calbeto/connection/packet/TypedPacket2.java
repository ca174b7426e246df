package ru.calbeto.connection.packet;

import java.util.Vector;

import ru.calbeto.app.BinaryUtils;

public final class TypedPacket2 extends Packet implements TypedPacket {
   private byte kind = 0;
   private byte subtype;
   private byte mode = 1;
   private String text;

   public TypedPacket2(byte requestedSubtype, String text) {
      this.type = 39;
      this.subtype = 2;
      this.text = text;
   }

   @Override
   protected final Vector buildFields() {
      Vector fields = super.buildFields();
      fields.addElement(BinaryUtils.packByteField(0, this.subtype));
      fields.addElement(BinaryUtils.packStringField(this.mode, this.text));
      return fields;
   }
}
