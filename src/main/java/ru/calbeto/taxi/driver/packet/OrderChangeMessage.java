/*
 * Binary packet of type 13 whose field records are gathered into one OrderChange.
 */
package ru.calbeto.taxi.driver.packet;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.connection.packet.BinaryPacket;

public final class OrderChangeMessage extends BinaryPacket {

	public OrderChangeMessage(byte[] aBytes) {
		super(aBytes);
		type = 13;
	}

	/**
	 * Null until the first field arrives, so a packet with no fields leaves it null.
	 */
	public OrderChange block;

	@Override
	protected final void parseField(int id, byte[] aBytes) {
		// OrderChange sees every field first. Only fields it rejects reach the switch, where code
		// 25 is ignored.
		if (block == null) {
			block = new OrderChange();
		}
		if (!block.parse(aBytes)) {
			// Switches on the code stored in the record, not on id.
			switch (BinaryUtils.readShortAt(aBytes, 0)) {
				case 25:
					// Code 25 is dropped here and never reaches the base packet.
					break;
				default:
					// Every other record that OrderChange rejects goes to the base packet with the
					// original id.
					super.parseField(id, aBytes);
			}
		}
	}

}
