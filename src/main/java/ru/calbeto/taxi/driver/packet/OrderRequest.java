package ru.calbeto.taxi.driver.packet;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.connection.packet.Packet;
import ru.calbeto.connection.packet.TypedPacket;
import ru.calbeto.taxi.driver.app.order.SurchargeQuote;
import ru.calbeto.taxi.driver.app.order.Trip;

/**
 * Request of type 50. Fields go into payload in call order and are written after the superclass
 * fields.
 */
public final class OrderRequest extends Packet implements TypedPacket {

	public OrderRequest() {
		type = 50;
		payload = new Vector();
	}

	private Vector payload;

	/**
	 * Each item writes the status as field 0 and the code as field 2. Field 1 is written only when
	 * time is not -1.
	 */
	public final void addTimedItem(String code, byte status, long time) {
		payload.addElement(BinaryUtils.packByteField(0, status));
		payload.addElement(BinaryUtils.packStringField(2, code));
		if (time != -1) {
			// Uses the default time zone. The month is stored 1-based. The year is stored as its
			// offset from 2000, or 0 when it is not above 2000, and is cast to a single byte.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date(time));
			// Время по байтам: секунды, минуты, часы, день, месяц, год от 2000, два пустых байта.
			payload.addElement(BinaryUtils.packLongField(1, BinaryUtils.readLongAt(new byte[] {
						(byte) calendar.get(Calendar.SECOND),
						(byte) calendar.get(Calendar.MINUTE),
						(byte) calendar.get(Calendar.HOUR_OF_DAY),
						(byte) (calendar.get(Calendar.DAY_OF_MONTH)),
						(byte) (calendar.get(Calendar.MONTH) + 1),
						(byte) ((calendar.get(Calendar.YEAR) > 2000) ? calendar.get(Calendar.YEAR) - 2000 : 0),
						0,
						0 }, 0)));
		}
	}

	/**
	 * Writes a status 7 item without a time. If a tariff is given, it also writes the tariff's
	 * fields. Field 16 comes between 9 and 10, and fields 17 to 19 are written only for metered
	 * trips.
	 */
	public final void addTariff(String code, byte condition, Trip tariff) {
		addTimedItem(code, (byte) 7, -1);
		if (tariff != null) {
			payload.addElement(BinaryUtils.packDoubleField(4, tariff.getFare()));
			payload.addElement(BinaryUtils.packDoubleField(5, tariff.getWaitingCost()));
			payload.addElement(BinaryUtils.packIntField(6, tariff.getGraceMinutes()));
			payload.addElement(BinaryUtils.packByteField(7, (byte) tariff.getWaitMinutes()));
			payload.addElement(BinaryUtils.packByteField(8, tariff.isMetered() ? (byte) 1 : (byte) 0));
			payload.addElement(BinaryUtils.packDoubleField(9, tariff.getMeterFare()));
			payload.addElement(BinaryUtils.packDoubleField(16, tariff.getBaseFare()));
			payload.addElement(BinaryUtils.packByteField(10, tariff.hasManualPrice() ? (byte) 1 : (byte) 0));
			payload.addElement(BinaryUtils.packIntField(11, (int) tariff.getManualPrice()));
			payload.addElement(BinaryUtils.packIntField(12, (int) tariff.getBonusAmount()));
			payload.addElement(BinaryUtils.packIntField(20, tariff.getWaitLimitMinutes()));
			payload.addElement(BinaryUtils.packIntField(21, tariff.getWaitedMinutes()));
			if (tariff.isMetered()) {
				payload.addElement(BinaryUtils.packDoubleField(17, tariff.getBillableTime()));
				payload.addElement(BinaryUtils.packDoubleField(18, tariff.getBillableDistance()));
				payload.addElement(BinaryUtils.packDoubleField(19, tariff.getIdleTime()));
			}
			if (tariff.getItems() != null) {
				Enumeration list = tariff.getItems().elements();
				while (list.hasMoreElements()) {
					SurchargeQuote itemPrice = (SurchargeQuote) list.nextElement();
					// Each quote is a raw 20-byte field: a 4-byte header for code 3 with length
					// 16, then a 4-byte count, a 4-byte surcharge and an 8-byte amount. The
					// surcharge is truncated toward zero, so 12.9 becomes 12 and -1.5 becomes -1.
					byte[] number = new byte[20];
					BinaryUtils.writeShort(number, 0, 3);		// Код поля.
					BinaryUtils.writeShort(number, 2, 16);		// Длина данных поля.
					BinaryUtils.writeInt(number, 4, itemPrice.getCount());
					BinaryUtils.writeInt(number, 8, Double.valueOf(itemPrice.getSurcharge()).intValue());
					BinaryUtils.writeLong(number, 12, Double.doubleToLongBits(itemPrice.getAmount()));
					payload.addElement(number);
				}
			}
		}
	}

	@Override
	protected final Vector buildFields() {
		Vector result = super.buildFields();
		Enumeration fields = payload.elements();
		while (fields.hasMoreElements()) {
			result.addElement((byte[]) fields.nextElement());
		}
		return result;
	}

}
