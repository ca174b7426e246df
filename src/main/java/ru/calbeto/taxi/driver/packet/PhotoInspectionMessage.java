/*
 * Parses an incoming packet one field at a time: parseField receives each field's id and bytes,
 * with the value starting at offset 4 and the field length in a short at offset 2. Fields 0, 7 and
 * 8 each add one record to items, field 6 adds one entry to labels, ids 1 to 5, 9 and 10 each set
 * one numeric member, and any other id goes to Packet.parseField. Items is created on the first
 * call of any id, labels only on the first field 6, so labels stays null when no label arrives.
 */
package ru.calbeto.taxi.driver.packet;

import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.app.NamedRangeRecordInfo;
import ru.calbeto.app.RangeRecordInfo;
import ru.calbeto.app.RecordInfo;
import ru.calbeto.connection.packet.Packet;

/**
 * Incoming packet of type 28. Records from fields 0, 7 and 8 go into items, and labels come from
 * field 6.
 */
public final class PhotoInspectionMessage extends Packet {

	public PhotoInspectionMessage(byte[] data) {
		super(data);
		type = 28;
	}

	/**
	 * Every element is a RecordInfo, since insertItem takes only that type, so field 7 and 8
	 * records take part in the priority comparison of field 0 records that come after them.
	 */
	public Vector items;

	/**
	 * Keys are the label byte read as 0 to 255 and autoboxed to Integer; values are the decoded
	 * texts.
	 */
	public Hashtable labels;

	// При sorted вставляет перед первым элементом с не меньшим priority, иначе добавляет в конец.
	private void insertItem(RecordInfo item, boolean sorted) {
		// The scan is linear. With priorities 1, 3, 3, 5, a new item of 3 goes in at index 1,
		// ahead of equal items.
		if (sorted) {
			for (int n = 0; n < items.size(); n++) {
				if (((RecordInfo) items.elementAt(n)).priority >= item.priority) {
					items.insertElementAt(item, n);
					return;
				}
			}
		}
		// Also reached in sorted mode when no item has a priority at least as high: with 1, 3, 3,
		// 5 a new 6 goes last.
		items.addElement(item);
	}

	public long timestamp;

	public int version;

	public int routeId;

	public int cityId;

	public int speedLimit;

	public int waitLimit;

	public int capacity;

	@Override
	protected final void parseField(int id, byte[] aBytes) {
		if (items == null) {
			items = new Vector();
		}
		switch (id) {
			case 0:
				// Fields 7 and 8 are appended to the end. A field 0 record that comes later may
				// therefore be inserted ahead of them.
				insertItem(RecordInfo.parse(aBytes, 4), true);
				break;

			case 1:
				timestamp = BinaryUtils.readLongAt(aBytes, 4);
				break;

			case 2:
				// The byte is signed, so 0x80 and above read as negative.
				routeId = BinaryUtils.readByteAt(aBytes, 4);
				break;

			case 3:
				cityId = BinaryUtils.readIntAt(aBytes, 4);
				break;

			case 4:
				// The short cast sign-extends, so 0xFFFF gives -1.
				speedLimit = (short) BinaryUtils.readShortAt(aBytes, 4);
				break;

			case 5:
				waitLimit = BinaryUtils.readIntAt(aBytes, 4);
				break;

			case 6:
				if (labels == null) {
					labels = new Hashtable();
				}
				// The mask turns a byte of 0xC8 into 200 rather than -56.
				int label = BinaryUtils.readByteAt(aBytes, 4) & 0xff;
				// The text length is the field length minus the label byte. A length of 6 copies 5
				// bytes from offset 5, and a length of 0 makes a negative array size.
				byte[] string = new byte[BinaryUtils.readShortAt(aBytes, 2) - 1];
				System.arraycopy(aBytes, 5, string, 0, string.length);
				String text = BinaryUtils.readUtfStringAll(string, true);
				// A repeated label replaces the earlier text.
				labels.put(label, text);
				break;

			case 7:
				insertItem(new RangeRecordInfo(BinaryUtils.readShortAt(aBytes, 4), BinaryUtils.readIntAt(aBytes, 6)), false);
				break;

			case 8:
				// The string length L is a short at 6, with its bytes from 8. Then comes a byte at
				// L+8, an int at L+9 and a string field at L+13. For example, with L=5 they sit at
				// 13, 14 and 18.
				insertItem(new NamedRangeRecordInfo(BinaryUtils.readShortAt(aBytes, 4), BinaryUtils.readStringField(aBytes, 6), BinaryUtils.readByteAt(aBytes, BinaryUtils.readShortAt(aBytes, 6) + 8), BinaryUtils.readIntAt(aBytes, BinaryUtils.readShortAt(aBytes, 6) + 8 + 1), BinaryUtils.readStringField(aBytes, BinaryUtils.readShortAt(aBytes, 6) + 8 + 1 + 4)), false);
				break;

			case 9:
				// Sign-extended like speedLimit, so 0x8000 and above read as negative.
				capacity = (short) BinaryUtils.readShortAt(aBytes, 4);
				break;

			case 10:
				version = BinaryUtils.readIntAt(aBytes, 4);
				break;

			default:
				super.parseField(id, aBytes);
		}
	}

}
