/*
 * Outgoing packet of type 63 that carries one string as field 0 and also acts as its own listener
 * for the send result. onPacket shows one of two resource strings, depending on whether the packet
 * was sent, and reports any Exception instead of letting it escape.
 */
package ru.calbeto.taxi.driver.packet;

import java.util.Vector;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.app.data.Controller;
import ru.calbeto.connection.packet.Packet;
import ru.calbeto.connection.packet.PacketListener;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.taxi.driver.resource.ResourceStore;

public final class StatusRequest extends Packet implements PacketListener {

	public StatusRequest(String message) {
		type = 63;
		this.message = message;
	}

	@Override
	public final void onPacket(Controller navigator, Packet response, boolean sent) {
		try {
			if (sent) {
				navigator.showNotice(ResourceStore.getString((short) 294));
			} else {
				navigator.showNotice(ResourceStore.getString((short) 293));
			}
		} catch (Exception exc) {
			CameraHelper.reportError("Ошибка при отправке сообщения на сервер", exc);
		}
	}

	@Override
	protected final Vector buildFields() {
		Vector result = super.buildFields();
		// The string is added as field 0 after the superclass fields.
		result.addElement(BinaryUtils.packStringField(0, message));
		return result;
	}

	private String message;

}
