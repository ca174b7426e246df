/*
 * Decodes a received packet of type 19 that carries typed attribute values plus a few status
 * fields. parseField is called with a field number and that field's bytes. Field 0 may occur many
 * times, and each occurrence appends one ParamValue to attributes in arrival order. Fields 2, 5
 * and 6 set complete, requestId and closed. Any other field number is passed up to BinaryPacket.
 */
package ru.calbeto.connection.packet;

import java.util.Vector;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.app.BooleanParamValue;
import ru.calbeto.app.DoubleParamValue;
import ru.calbeto.app.EmptyParamValue;
import ru.calbeto.app.MarkerParamValue;
import ru.calbeto.app.MultiSelectParamValue;
import ru.calbeto.app.NumericParamValue;
import ru.calbeto.app.ParamValue;
import ru.calbeto.app.RangedParamValue;
import ru.calbeto.app.TextParamValue;
import ru.calbeto.support.model.StringPair;

public final class AttributePacket extends BinaryPacket {
   /**
    * Holds ParamValue objects. It stays null until the first field 0 arrives, so a packet with no
    * attributes leaves it null.
    */
   public Vector attributes;
   public boolean complete;
   public int requestId;
   public boolean closed;

   public AttributePacket(byte[] data) {
      super(data);
      this.type = 19;
   }

   @Override
   protected final void parseField(int field, byte[] data) {
      try {
         switch(field) {
         case 0:
            boolean flag = false;
            if(this.attributes == null) {
               this.attributes = new Vector();
            }

            // Attribute layout: byte 4 is the value type, bytes 5-8 the id, bytes 9-10 the name
            // length, and the name starts at byte 11. Bytes 0-3 are not read here.
            byte valueType = BinaryUtils.readByteAt(data, 4);
            int id = BinaryUtils.readIntAt(data, 5);
            int nameLength = BinaryUtils.readShortAt(data, 9);
            // Rejects a negative length or one that would run past the array. With a 20-byte
            // field, names of up to 9 bytes fit, since 11 + 9 = 20.
            if(nameLength < 0 || nameLength > data.length - 11) {
               throw new ProtocolException("Invalid field length: " + nameLength);
            }

            byte[] nameBytes = new byte[nameLength];
            System.arraycopy(data, 11, nameBytes, 0, nameBytes.length);
            String name = BinaryUtils.readUtfStringAll(nameBytes, true);
            // Value bytes start right after the name; for example, a 5-byte name puts them at
            // offset 16.
            int offset = 11 + nameLength;
            ParamValue value;
            int intValue;
            int nextOffset;
            int number;
            switch(valueType) {
            case 0:
               // Type 0: a single 4-byte int.
               number = BinaryUtils.readIntAt(data, offset);
               value = new NumericParamValue(id, valueType, name, number);
               break;
            case 1:
               // Type 1: eight bytes read as a long and reinterpreted as an IEEE 754 double.
               double doubleValue = Double.longBitsToDouble(BinaryUtils.readLongAt(data, offset));
               value = new NumericParamValue(id, valueType, name, doubleValue);
               break;
            case 2:
               // Type 2: an int, then an 8-byte double at offset + 4.
               intValue = BinaryUtils.readIntAt(data, offset);
               double secondValue = Double.longBitsToDouble(BinaryUtils.readLongAt(data, offset + 4));
               value = new DoubleParamValue(id, valueType, name, intValue, secondValue);
               break;
            case 3:
               // Type 3: an int text id, then every remaining byte of the field as a UTF string
               // with no length prefix.
               int textId = BinaryUtils.readIntAt(data, offset);
               value = new TextParamValue(id, valueType, name, textId, BinaryUtils.readUtfString(data, offset + 4, data.length - (offset + 4), true));
               break;
            case 4:
               // Type 4: only the byte value 1 means true; any other byte leaves flag false.
               if(BinaryUtils.readByteAt(data, offset) == 1) {
                  flag = true;
               }

               value = new BooleanParamValue(id, name, flag);
               break;
            case 5:
               // Type 5 keeps only the id and reads no value bytes.
               value = new EmptyParamValue(id);
               break;
            case 6:
               // Type 6 keeps the id and name and reads no value bytes.
               value = new MarkerParamValue(id, name);
               break;
            case 7:
               // Type 7: three consecutive ints at offset, offset + 4 and offset + 8.
               intValue = BinaryUtils.readIntAt(data, offset);
               nextOffset = offset + 4;
               int secondInt = BinaryUtils.readIntAt(data, nextOffset);
               int thirdInt = BinaryUtils.readIntAt(data, nextOffset + 4);
               new NumericParamValue(id, valueType, name, intValue);
               value = new RangedParamValue(id, name, intValue, secondInt, thirdInt);
               break;
            case 8:
               // Type 8: a length-prefixed label, one selected byte, then string pairs up to the
               // end of the field.
               String label = BinaryUtils.readStringField(data, offset);
               boolean selected = false;
               // Skips the label's 2-byte prefix plus its length, so a 3-byte label advances
               // offset by 5.
               offset += BinaryUtils.readShortAt(data, offset) + 2;
               if(BinaryUtils.readByteAt(data, offset) == 1) {
                  selected = true;
               }

               int pairOffset = offset + 1;

               // The rest of the field is a list of length-prefixed string pairs
               Vector pairs = new Vector();
               // Each pass advances by two prefixes plus both lengths; a 2-byte key and a 3-byte
               // value move pairOffset by 2 + 2 + 2 + 3 = 9. The loop ends only once the field's
               // bytes are used up.
               while(pairOffset < data.length) {
                  String pairKey = BinaryUtils.readStringField(data, pairOffset);
                  int pairValueOffset = pairOffset + (BinaryUtils.readShortAt(data, pairOffset) + 2);
                  String pairValue = BinaryUtils.readStringField(data, pairValueOffset);
                  pairOffset = pairValueOffset + (BinaryUtils.readShortAt(data, pairValueOffset) + 2);
                  pairs.addElement(new StringPair(pairKey, pairValue));
               }

               value = new MultiSelectParamValue(id, name, label, pairs, selected);
               break;
            default:
               // Any other type code throws, so an attribute with an unknown type is never dropped
               // silently.
               throw new ProtocolException("\u041d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u043c\u044b\u0439 \u0442\u0438\u043f \u0434\u0430\u043d\u043d\u044b\u0445: " + (int)valueType);
            }

            this.attributes.addElement(value);
            return;
         case 1:
            BinaryUtils.readStringField(data, 2);
            return;
         case 2:
            this.complete = BinaryUtils.readBooleanField(data);
            return;
         case 3:
            BinaryUtils.readStringField(data, 2);
            return;
         case 4:
            BinaryUtils.readStringField(data, 2);
            return;
         case 5:
            this.requestId = BinaryUtils.readIntAt(data, 4);
            return;
         case 6:
            this.closed = BinaryUtils.readBooleanField(data);
            return;
         default:
            super.parseField(field, data);
         }
      } catch(Throwable thrown) {
         // Every throwable, checked or not, propagates unchanged and is not wrapped.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows a checked exception without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased, so the original object is rethrown as it is. The declared
      // RuntimeException return type lets callers write throw sneakyThrow(...).
      throw (T)thrown;
   }
}
