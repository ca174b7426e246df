/*
 * Incoming packet of type 30 that copies field 1 as an int, field 2 as a byte and fields 3 and 4
 * as strings into public members. Other ids go to the superclass, and absent fields leave 0 or
 * null.
 */
package ru.calbeto.taxi.driver.packet;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.connection.packet.BinaryPacket;

public final class ServiceDataMessage extends BinaryPacket {

	public int stage;

	public int count;

	public String address;

	public String note;

	public ServiceDataMessage(byte[] aBytes) {
		super(aBytes);
		type = 30;
	}

	@Override
	protected final void parseField(int id, byte[] aBytes) {
		switch (id) {
			case 1:
				stage = BinaryUtils.readIntAt(aBytes, 4);
				break;
			case 2:
				// The signed byte widens to int, so count ranges from -128 to 127.
				count = BinaryUtils.readByteAt(aBytes, 4);
				break;
			case 3:
				address = BinaryUtils.readStringField(aBytes, 2);
				break;
			case 4:
				note = BinaryUtils.readStringField(aBytes, 2);
				break;
			default:
				super.parseField(id, aBytes);
		}
	}

}
