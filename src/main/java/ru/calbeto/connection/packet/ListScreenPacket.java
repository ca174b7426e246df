/*
 * Decodes an incoming type-64 list-screen packet one field at a time through parseField. Each
 * index sets a scalar, accumulates bytes, stores a numbered string, or turns a record into a
 * ListItem in entries. Fields 17 and 23 act on entries already parsed, so field order matters: a
 * lock zeroes levels only of entries present at that moment, and an update can only reach an entry
 * that came before it.
 */
package ru.calbeto.connection.packet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.app.BoolRecordInfo;
import ru.calbeto.app.BinaryUtils;
import ru.calbeto.app.NamedRangeRecordInfo;
import ru.calbeto.app.RangeRecordInfo;
import ru.calbeto.app.RecordInfo;
import ru.calbeto.app.controller.ListItem;
import ru.calbeto.app.controller.NamedSpacerItem;
import ru.calbeto.support.misc.TextFormat;

public class ListScreenPacket extends BinaryPacket {
   /**
    * Every byte after the field header of each field 2, as unsigned 0..255 Integers; repeated
    * fields accumulate, and extras does the same for field 3.
    */
   public Vector tags;
   public Vector extras;
   /**
    * Field 4 texts keyed by their unsigned id byte; a repeated id replaces the earlier text.
    */
   public Hashtable strings;
   public int defaultCommand;
   public byte kind;
   public int id;
   public boolean enabled;
   public String title;
   public String subtitle;
   public boolean visible;
   public boolean active;
   public boolean locked;
   public Vector entries;
   public int timeoutSeconds;
   public int extraRequestFlag;
   public int mainRequestFlag;
   public short extraRequestId;
   public short mainRequestId;
   private Vector pending;
   /**
    * Only ever set to true; once set, field 23 level updates are skipped.
    */
   private boolean levelsLocked = false;
   /**
    * Parallel to entries: index i holds the RecordInfo that entry i was built from, since
    * insertEntry always inserts both at the same index.
    */
   private Vector records;

   private void setLevelsLocked(boolean levelsLocked) {
      this.levelsLocked = levelsLocked;
      if(levelsLocked && this.entries != null) {
         Enumeration items = this.entries.elements();

         while(items.hasMoreElements()) {
            ListItem item = (ListItem)items.nextElement();
            item.setLevel(0);
         }
      }

   }

   /**
    * Unsorted inserts and priority 0 append. A sorted insert goes before the first entry with
    * priority at least its own: into [1, 3, 5], a 3 lands at index 1 ahead of the old 3, and a 7
    * is appended.
    */
   private void insertEntry(RecordInfo record, boolean sorted) {
      if(this.entries == null) {
         this.entries = new Vector();
      }

      if(this.records == null) {
         this.records = new Vector();
      }

      // Keep entries ordered by priority when requested
      if(sorted && record.priority != 0) {
         for(int index = 0; index < this.entries.size(); ++index) {
            if(((ListItem)this.entries.elementAt(index)).priority >= record.priority) {
               this.entries.insertElementAt(record.toItem(), index);
               this.records.insertElementAt(record, index);
               return;
            }
         }
      }

      this.entries.addElement(record.toItem());
      this.records.addElement(record);
   }

   public ListScreenPacket(byte[] data) {
      super(data);
      this.type = 64;
   }

   @Override
   protected final void parseField(int field, byte[] data) {
      boolean flag = true;
      // Values start at byte 4, after the field header; cases 4 and 10 read a length from bytes
      // 2-3 of it.
      byte offset = 4;
      switch(field) {
      case 0:
         this.enabled = BinaryUtils.readBooleanField(data);
         return;
      case 1:
         this.title = BinaryUtils.readStringField(data, 2);
         return;
      case 2:
         if(this.tags == null) {
            this.tags = new Vector();
         }

         for(int index = 4; index < data.length; ++index) {
            this.tags.addElement(data[index] & 255);
         }

         return;
      case 3:
         if(this.extras == null) {
            this.extras = new Vector();
         }

         for(int index = offset; index < data.length; ++index) {
            this.extras.addElement(data[index] & 255);
         }

         return;
      case 4:
         if(this.strings == null) {
            this.strings = new Hashtable();
         }

         Integer key = Integer.valueOf(BinaryUtils.readByteAt(data, 4) & 255);
         // The header length counts the id byte, hence -1: length 6 means one id byte and 5 text
         // bytes starting at byte 5.
         int textLength = BinaryUtils.readShortAt(data, 2) - 1;
         // A bad length drops the field without error; strings has been created by then even so.
         if(textLength < 0 || textLength > data.length - (offset + 1)) {
            return;
         }

         byte[] textBytes = new byte[textLength];
         System.arraycopy(data, offset + 1, textBytes, 0, textBytes.length);
         String text = BinaryUtils.readUtfStringAll(textBytes, true);
         this.strings.put(key, text);
         return;
      case 5:
         this.insertEntry(RecordInfo.parse(data, offset), true);
         return;
      case 6:
         this.id = BinaryUtils.readShortAt(data, offset);
         return;
      case 7:
         this.subtitle = BinaryUtils.readStringField(data, 2);
         return;
      case 8:
         this.timeoutSeconds = BinaryUtils.readShortAt(data, offset);
         return;
      case 9:
         // Field 9 is consumed with no effect, so it never reaches the parent.
         return;
      case 10:
         // The end index is length + 4, so exactly the given number of bytes is copied: length 3
         // takes indexes 4, 5 and 6.
         this.appendBytes(data, 4, BinaryUtils.readShortAt(data, 2) + 4);
         return;
      case 11:
         this.defaultCommand = BinaryUtils.readByteAt(data, offset);
         return;
      case 12:
         this.insertEntry(new RangeRecordInfo(BinaryUtils.readShortAt(data, offset), BinaryUtils.readIntAt(data, 6)), false);
         return;
      case 13:
         // With L the short at 6 (the string's length), the later values sit at L+8 (byte), L+9
         // (int) and L+13 (string); for L = 4 that is 12, 13 and 17.
         this.insertEntry(new NamedRangeRecordInfo(BinaryUtils.readShortAt(data, offset), BinaryUtils.readStringField(data, 6), BinaryUtils.readByteAt(data, BinaryUtils.readShortAt(data, 6) + 6 + 2), BinaryUtils.readIntAt(data, BinaryUtils.readShortAt(data, 6) + 6 + 3), BinaryUtils.readStringField(data, BinaryUtils.readShortAt(data, 6) + 6 + 7)), false);
         return;
      case 14:
         this.mainRequestId = (short)BinaryUtils.readShortAt(data, offset);
         return;
      case 15:
         this.mainRequestFlag = BinaryUtils.readIntAt(data, offset);
         return;
      case 16:
         this.visible = BinaryUtils.readBooleanField(data);
         return;
      case 17:
         this.locked = BinaryUtils.readBooleanField(data);
         // Only a true value has an effect; a later false field clears locked but leaves
         // levelsLocked true.
         if(this.locked) {
            this.setLevelsLocked(this.locked);
            return;
         }

         return;
      case 18:
         this.kind = BinaryUtils.readByteAt(data, offset);
         return;
      case 19:
         this.extraRequestId = (short)BinaryUtils.readShortAt(data, offset);
         return;
      case 20:
         this.extraRequestFlag = BinaryUtils.readIntAt(data, offset);
         return;
      case 21:
         String name = BinaryUtils.readStringField(data, offset);
         // With L the name length read at 4, the flag byte is at L+10 and the value string at
         // L+11; L = 5 puts them at 15 and 16.
         if(BinaryUtils.readByteAt(data, BinaryUtils.readShortAt(data, offset) + 10) != 1) {
            flag = false;
         }

         String value = BinaryUtils.readStringField(data, BinaryUtils.readShortAt(data, offset) + 10 + 1);
         this.insertEntry(new BoolRecordInfo(name, value, flag), false);
         return;
      case 22:
         this.active = BinaryUtils.readBooleanField(data);
         return;
      case 23:
         this.applyUpdate(data);
         return;
      default:
         super.parseField(field, data);
      }
   }

   private void appendBytes(byte[] data, int start, int end) {
      if(this.pending == null) {
         this.pending = new Vector();
      }

      for(int index = start; index < end; ++index) {
         this.pending.addElement(new Byte(BinaryUtils.readByteAt(data, index)));
      }

   }

   private void applyUpdate(byte[] data) {
      String key = BinaryUtils.readStringField(data, 4);
      // With L the key length read at 4, the type byte is at L+6 and the value starts at L+7; for
      // L = 3, at 9 and 10.
      byte updateType = BinaryUtils.readByteAt(data, 4 + BinaryUtils.readShortAt(data, 4) + 2);
      int valueOffset = 4 + BinaryUtils.readShortAt(data, 4) + 2 + 1;
      if(!TextFormat.isNullOrEmpty(key) && this.entries != null) {
         Enumeration items = this.entries.elements();

         // Only the first entry matching the key is updated
         while(items.hasMoreElements()) {
            ListItem item = (ListItem)items.nextElement();
            // && binds before ||, so a placeholder matches by its record key and any item by its
            // own key, both ignoring case.
            if(item instanceof NamedSpacerItem && key.equalsIgnoreCase(((NamedSpacerItem)item).getSecondaryKey()) || key.equalsIgnoreCase(item.getKey())) {
               switch(updateType) {
               case 1:
                  item.setLatitude(BinaryUtils.readDoubleAt(data, valueOffset));
                  item.setLongitude(BinaryUtils.readDoubleAt(data, valueOffset + 8));
                  return;
               case 2:
                  // Type 2 holds a one-byte level; any type other than 1 or 2 leaves the matching
                  // entry unchanged.
                  if(!this.levelsLocked) {
                     item.setLevel(BinaryUtils.readByteAt(data, valueOffset));
                  }

                  return;
               default:
                  return;
               }
            }
         }

      }
   }
}
