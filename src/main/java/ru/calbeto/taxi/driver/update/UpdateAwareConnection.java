/*
 * Sends packets over the base socket connection, first stamping each one with the current order id
 * while the client is in an order state.
 */
package ru.calbeto.taxi.driver.update;

import ru.calbeto.app.data.Controller;
import ru.calbeto.connection.SocketConnection;
import ru.calbeto.connection.packet.Packet;
import ru.calbeto.connection.packet.PacketParser;
import ru.calbeto.taxi.driver.app.states.OrderState;
import ru.calbeto.taxi.driver.app.order.OrderController;

public final class UpdateAwareConnection extends SocketConnection {
	public UpdateAwareConnection(Controller controller, PacketParser parser, String name) {
		super(controller, parser, name);
	}

	@Override
	public final synchronized boolean send(Packet packet) {
		// A null packet or a missing client skips the stamping and goes to super.send unchanged.
		// Because the method is synchronized, setting the token and sending happen under one lock
		// on this connection.
		if (packet != null && this.client != null && this.client.getState() instanceof OrderState) {
			packet.token = OrderController.getInstance().getOrderId();
		}

		return super.send(packet);
	}
}
