package ru.calbeto.taxi.driver.packet;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.connection.packet.BinaryPacket;

/**
 * Incoming packet of type 73. Field 0 is a label string and field 1 a code byte at offset 4. If
 * these fields are absent, the label stays null and the code stays 0.
 */
public final class ResponseCodeMessage extends BinaryPacket {

	public ResponseCodeMessage(byte[] aBytes) {
		super(aBytes);
		type = 73;
	}

	private byte code;

	private String label;

	@Override
	protected final void parseField(int id, byte[] aBytes) {
		switch (id) {
			case 0:
				label = BinaryUtils.readStringField(aBytes, 2);
				break;
			case 1:
				code = BinaryUtils.readByteAt(aBytes, 4);
				break;
			default:
				super.parseField(id, aBytes);
		}
	}

	public final byte getCode() {
		return code;
	}

	public final String getLabel() {
		return label;
	}

}
