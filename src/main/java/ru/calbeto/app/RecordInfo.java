/*
 * Describes one list record: code, name, priority, width, level, default value and sort rank.
 * Records are built directly or decoded from a byte buffer by parse. toItem turns a record into a
 * ListItem for display and picks the ListItem constructor by whether a default value is present.
 */
package ru.calbeto.app;

import ru.calbeto.app.controller.ListItem;
import ru.calbeto.support.misc.TextFormat;

public class RecordInfo {
	public int    priority;
	public byte   kind;
	private int width;
	public int level;
	public String code, name;
	public String defaultValue;
	private int sortOrder;

	/**
	 * The numeric type becomes its decimal text and is used as the code, so 12 becomes the tag
	 * "12".
	 */
	public RecordInfo(int type, String title, int value, int w, int lvl, String defValue, int sort) {
            this(""+type, title, value, w, lvl, defValue, sort);
	}

  public RecordInfo(String tag, String title, int value, byte kind, int w, int lvl, String defValue, int sort) {
		code = tag;
		     name = title;
                 width = w;
                 level = lvl;
             priority = value;
          defaultValue = defValue;
                  this.kind = kind;
          this.sortOrder = sort;
        }

	public RecordInfo(String tag, String title, int value, int w, int lvl, String defValue, int sort) {
		this(tag, title, value, (byte)0, w, lvl, defValue, sort);
	}

	/**
	 * Layout from pos: tag string, 4-byte priority, 4-byte width, 4-byte level, title string, default
	 * string, then an optional 4-byte sort. Each string is preceded by a 2-byte length, hence +2,
	 * so a 3-byte tag advances pos by 5.
	 */
	public static final RecordInfo parse(final byte[] arr, int pos) {
            String tag = BinaryUtils.readStringField(arr, pos);
        pos += BinaryUtils.readShortAt(arr, pos) + 2;
        int value = BinaryUtils.readIntAt(arr, pos);
        pos += 4;
         int width = BinaryUtils.readIntAt(arr, pos);
           // Width and level are read from adjacent offsets, and pos then skips both with a single
           // step of 8.
           int lvl = BinaryUtils.readIntAt(arr, pos + 4);
                pos += 8;
     String title = BinaryUtils.readStringField(arr, pos);
       pos += BinaryUtils.readShortAt(arr, pos) + 2;
String defaultValue = BinaryUtils.readStringField(arr, pos);
       pos += BinaryUtils.readShortAt(arr, pos) + 2;
                 int sort = 0;
                // If fewer than four bytes remain, sort stays 0.
                if (pos + 4 <= arr.length) {
                            sort = BinaryUtils.readIntAt(arr, pos);
                }
// Records built by parse always get kind 0.
return new RecordInfo(tag, title, value, (byte)0, width, lvl, defaultValue, sort);
        }

        public ListItem toItem() {
                ListItem li;
                // A null or empty default uses the three-argument ListItem; otherwise the default
                // is passed between the code and the name.
                if (TextFormat.isNullOrEmpty(this.defaultValue)) {
                        li = new ListItem(this.code, this.name, this.width);
                }
		else {
			li = new ListItem(this.code, this.defaultValue, this.name, this.width);
		}
		// The sort rank is applied in both branches.
		li.setRank(this.sortOrder);
                return li;
	}

}
