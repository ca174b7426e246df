/*
 * Sends one packet over the owner's connection and reports only failures. The boolean returned by
 * send is ignored, so only an exception counts as a failure.
 */
package ru.calbeto.app;

import ru.calbeto.app.data.Controller;
import ru.calbeto.connection.packet.Packet;
import ru.calbeto.connection.packet.PacketListener;
import ru.calbeto.connection.packet.TypedPacket;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.support.Logger;
import ru.calbeto.taxi.driver.resource.ResourceStore;

final class PacketSendTask implements Runnable
{
   private ConnectionService owner;
   private final Packet packet;
   private Controller listener;

   PacketSendTask(ConnectionService manager, Packet packet)
   {
      this.owner = manager;
      this.packet = packet;
      this.listener = manager;
   }

   @Override
   public final void run()
   {
      try
      {
         if (this.owner.connection == null) Logger.init();

         this.owner.connection.send(packet);
      }
      catch (Exception exc1)
      {
         // On an exception the owner's state is reset first and the error is logged. Then a
         // PacketListener packet receives false, or a non-typed packet makes the label show
         // resource string 306 and the exception message.
         this.owner.resetState();
         this.owner.getLogTag();
         CameraHelper.logError("Ошибка при отправке пакета на сервер (1)", exc1);

         if (packet instanceof PacketListener)
        	 ((PacketListener)packet).onPacket(listener, packet, false);
         else if (!(packet instanceof TypedPacket))
            this.owner.setLabel(ResourceStore.getString((short)306) + ":\n" + exc1.getMessage());
      }
   }
}
