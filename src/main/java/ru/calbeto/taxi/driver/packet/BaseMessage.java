/*
 * Incoming result packet that adds no fields of its own, so every field id goes to the
 * ResultPacket parsing.
 */
package ru.calbeto.taxi.driver.packet;

import ru.calbeto.connection.packet.ResultPacket;

public class BaseMessage extends ResultPacket {

	public BaseMessage(byte[] aBytes) {
		super(aBytes);
	}

	@Override
	protected void parseField(int id, byte[] aBytes) {
		super.parseField(id, aBytes);
	}

}
