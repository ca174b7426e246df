/*
 * Sends one packet over the owner's connection and reports the outcome in two places: the callback
 * given at construction, if any, and the packet itself when it is a PacketListener.
 */
package ru.calbeto.app;

import ru.calbeto.app.data.Controller;
import ru.calbeto.connection.packet.Packet;
import ru.calbeto.connection.packet.PacketListener;
import ru.calbeto.connection.packet.TypedPacket;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.support.Logger;
import ru.calbeto.taxi.driver.resource.ResourceStore;

final class PacketSendCallbackTask implements Runnable
{
   private ConnectionService owner;
   private final Packet packet;
   private final PacketListener callback;
   private Controller listener;

   PacketSendCallbackTask(ConnectionService manager, Packet packet, PacketListener callback)
   {
      this.owner = manager;
      this.packet = packet;
      this.callback = callback;
      this.listener = manager;
   }

   @Override
   public final void run()
   {
      String errMsg = "";
      boolean success = false;

      // A thrown exception leaves success false, keeps its message for the label and is logged as
      // an error.
      try
      {
         if (this.owner.connection == null) Logger.init();
         success = this.owner.connection.send(packet);
      }
      catch (Exception exc)
      {
    	  errMsg = exc.getMessage();
    	  this.owner.getLogTag();
         CameraHelper.logError("Ошибка при отправке пакета на сервер (2)", exc);
      }

      if (this.callback != null)
      	this.callback.onPacket(listener, packet, success);

      // A failed packet that is neither a listener nor a TypedPacket puts resource string 306 on
      // the owner's label, then a newline and the error text. The error text stays empty when send
      // just returned false.
      if (packet instanceof PacketListener)
    	  ((PacketListener)packet).onPacket(listener, packet, success);
      else if ((!success) && (!(packet instanceof TypedPacket)))
    	  this.owner.setLabel(ResourceStore.getString((short)306) + ":\n" + errMsg);
   }
}
