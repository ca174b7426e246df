/*
 * Builds the outgoing packet of type 50 from a list of encoded fields that callers append in
 * order. addTimedItem writes a status byte, a code string and optionally a packed local time.
 * addTripTotals writes one such item with status 7, then the trip's prices, counters and surcharge
 * lines. Both only fill the payload vector, and buildFields appends its entries after the
 * superclass fields. Nothing removes entries, so calls accumulate and repeated items stay.
 */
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

public final class OrderRequest extends Packet implements TypedPacket {

	public OrderRequest() {
		type = 50;
		// Created in the constructor, so the add methods and buildFields never see a null list.
		payload = new Vector();
	}

	private Vector payload;

	public final void addTimedItem(String code, byte status, long time) {
		payload.addElement(BinaryUtils.packByteField(0, status));
		payload.addElement(BinaryUtils.packStringField(2, code));
		// A time of -1 means no time, and then only fields 0 and 2 are written.
		if (time != -1) {
			// Calendar.getInstance uses the default time zone, so the bytes hold local values.
			// MONTH is zero-based, hence the +1. A year of 2024 becomes 24, and any year up to
			// 2000 becomes 0. The eight bytes are read back as one long and sent as field 1.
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
	 * Writes a status 7 item without a time. If trip totals are given, it also writes their
	 * fields. Field 16 comes between 9 and 10, and fields 17 to 19 are written only for metered
	 * trips.
	 */
	public final void addTripTotals(String code, byte condition, Trip trip) {
		addTimedItem(code, (byte) 7, -1);
		// A null trip leaves only the status and code fields.
		if (trip != null) {
			payload.addElement(BinaryUtils.packDoubleField(4, trip.getFare()));
			payload.addElement(BinaryUtils.packDoubleField(5, trip.getWaitingCost()));
			payload.addElement(BinaryUtils.packIntField(6, trip.getGraceMinutes()));
			payload.addElement(BinaryUtils.packByteField(7, (byte) trip.getWaitMinutes()));
			payload.addElement(BinaryUtils.packByteField(8, trip.isMetered() ? (byte) 1 : (byte) 0));
			payload.addElement(BinaryUtils.packDoubleField(9, trip.getMeterFare()));
			payload.addElement(BinaryUtils.packDoubleField(16, trip.getBaseFare()));
			payload.addElement(BinaryUtils.packByteField(10, trip.hasManualPrice() ? (byte) 1 : (byte) 0));
			// The int casts truncate toward zero, so a manual price of 149.9 is sent as 149.
			payload.addElement(BinaryUtils.packIntField(11, (int) trip.getManualPrice()));
			payload.addElement(BinaryUtils.packIntField(12, (int) trip.getBonusAmount()));
			payload.addElement(BinaryUtils.packIntField(20, trip.getWaitLimitMinutes()));
			payload.addElement(BinaryUtils.packIntField(21, trip.getWaitedMinutes()));
			if (trip.isMetered()) {
				payload.addElement(BinaryUtils.packDoubleField(17, trip.getBillableTime()));
				payload.addElement(BinaryUtils.packDoubleField(18, trip.getBillableDistance()));
				payload.addElement(BinaryUtils.packDoubleField(19, trip.getIdleTime()));
			}
			// Each surcharge line is packed by hand as its own field 3, so field 3 repeats once
			// per item; a null item list adds nothing.
			if (trip.getItems() != null) {
				Enumeration list = trip.getItems().elements();
				while (list.hasMoreElements()) {
					SurchargeQuote itemPrice = (SurchargeQuote) list.nextElement();
					// The 20 bytes are a 2-byte code and a 2-byte length, then 16 data bytes: the
					// int count, the int surcharge and the 8-byte amount.
					byte[] number = new byte[20];
					BinaryUtils.writeShort(number, 0, 3);		// Код поля.
					BinaryUtils.writeShort(number, 2, 16);		// Длина данных поля.
					BinaryUtils.writeInt(number, 4, itemPrice.getCount());
					// The surcharge is truncated, so 12.7 becomes 12. The amount keeps full
					// precision as its IEEE 754 bit pattern.
					BinaryUtils.writeInt(number, 8, Double.valueOf(itemPrice.getSurcharge()).intValue());
					BinaryUtils.writeLong(number, 12, Double.doubleToLongBits(itemPrice.getAmount()));
					payload.addElement(number);
				}
			}
		}
	}

	@Override
	protected final Vector buildFields() {
		// The payload is never cleared, so each call returns the superclass fields followed by
		// every item added so far.
		Vector result = super.buildFields();
		Enumeration fields = payload.elements();
		while (fields.hasMoreElements()) {
			result.addElement((byte[]) fields.nextElement());
		}
		return result;
	}

}
