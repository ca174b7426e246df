/*
 * Incoming packet of type 70 that keeps only the byte at offset 4 of field 0, read back through
 * getResult; field ids other than 0 and 1 go to the superclass parser.
 */
package ru.calbeto.taxi.driver.packet;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.connection.packet.BinaryPacket;

public final class ByteResultMessage extends BinaryPacket {

	public ByteResultMessage(byte[] aBytes) {
		super(aBytes);
		type = 70;
	}

	private byte result;

	@Override
	protected final void parseField(int id, byte[] aBytes) {
		switch (id) {
			case 0:
				result = BinaryUtils.readByteAt(aBytes, 4);
				break;
			case 1:
				BinaryUtils.readStringField(aBytes, 2);
				break;
			default:
				super.parseField(id, aBytes);
		}
	}

	/**
	 * Returns 0 when no field 0 has been parsed.
	 */
	public final byte getResult() {
		return result;
	}

}
