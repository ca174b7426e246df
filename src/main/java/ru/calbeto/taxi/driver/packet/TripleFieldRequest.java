package ru.calbeto.taxi.driver.packet;

import java.util.Vector;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.connection.packet.Packet;

/**
 * Request of type 74. Fields 0 and 2 are bytes and field 1 is a string, written in that order.
 */
public final class TripleFieldRequest extends Packet {

	public TripleFieldRequest(byte code, String orderId, byte orderState) {
		type = 74;
		this.code = code;
		this.orderId = orderId;
		this.orderState = orderState;
	}

	@Override
	protected final Vector buildFields() {
		Vector result = super.buildFields();
		result.addElement(BinaryUtils.packByteField(0, code));
		result.addElement(BinaryUtils.packStringField(1, orderId));
		result.addElement(BinaryUtils.packByteField(2, orderState));
		return result;
	}

	private byte orderState;

	private String orderId;

	private byte code;

}
