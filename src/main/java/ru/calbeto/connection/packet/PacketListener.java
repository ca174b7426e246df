/*
 * Callback that receives a packet together with its controller and an isUpload flag.
 */
package ru.calbeto.connection.packet;

import ru.calbeto.app.data.Controller;

public interface PacketListener
{
  void onPacket(Controller controller, Packet packet, boolean isUpload);

}
