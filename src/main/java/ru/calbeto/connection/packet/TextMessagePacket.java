/*
 * Builds an outgoing type-39 packet: after the parent's fields, buildFields adds byte field 0
 * holding subtype, always 2, and a string field tagged 1 holding the text.
 */
package ru.calbeto.connection.packet;

import java.util.Vector;

import ru.calbeto.app.BinaryUtils;

public final class TextMessagePacket extends Packet implements TypedPacket {
   private byte kind = 0;
   private byte subtype;
   private byte textTag = 1;
   private String text;

   public TextMessagePacket(byte requestedSubtype, String text) {
      this.type = 39;
      this.subtype = 2;
      this.text = text;
   }

   @Override
   protected final Vector buildFields() {
      Vector fields = super.buildFields();
      fields.addElement(BinaryUtils.packByteField(0, this.subtype));
      fields.addElement(BinaryUtils.packStringField(this.textTag, this.text));
      return fields;
   }
}
