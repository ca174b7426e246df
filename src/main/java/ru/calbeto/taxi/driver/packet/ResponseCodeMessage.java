package ru.calbeto.taxi.driver.packet;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.connection.packet.BinaryPacket;

/**
 * Incoming packet of type 73. Field 0 is an order id string and field 1 a command byte at offset 4.
 * If these fields are absent, the order id stays null and the command stays 0.
 */
public final class ResponseCodeMessage extends BinaryPacket {

	public ResponseCodeMessage(byte[] aBytes) {
		super(aBytes);
		type = 73;
	}

	private byte command;

	private String orderId;

	@Override
	protected final void parseField(int id, byte[] aBytes) {
		switch (id) {
			case 0:
				orderId = BinaryUtils.readStringField(aBytes, 2);
				break;
			case 1:
				command = BinaryUtils.readByteAt(aBytes, 4);
				break;
			default:
				super.parseField(id, aBytes);
		}
	}

	public final byte getCommand() {
		return command;
	}

	public final String getOrderId() {
		return orderId;
	}

}
