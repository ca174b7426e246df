package ru.calbeto.taxi.driver.packet;

import java.util.Vector;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.connection.packet.Packet;

/**
 * Request of type 74. Fields 0 and 2 are bytes and field 1 is a string, written in that order. The
 * phone and mode arguments are stored as label and level.
 */
public final class TripleFieldRequest extends Packet {

	public TripleFieldRequest(byte code, String phone, byte mode) {
		type = 74;
		this.code = code;
		label = phone;
		level = mode;
	}

	@Override
	protected final Vector buildFields() {
		Vector result = super.buildFields();
		result.addElement(BinaryUtils.packByteField(0, code));
		result.addElement(BinaryUtils.packStringField(1, label));
		result.addElement(BinaryUtils.packByteField(2, level));
		return result;
	}

	private byte level;

	private String label;

	private byte code;

}
