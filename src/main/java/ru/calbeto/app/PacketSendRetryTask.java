/*
 * Sends one packet over the owner's connection and reports the outcome only to the packet itself,
 * when it is a PacketListener. No separate callback is involved.
 */
package ru.calbeto.app;

import ru.calbeto.app.data.Controller;
import ru.calbeto.connection.packet.Packet;
import ru.calbeto.connection.packet.PacketListener;
import ru.calbeto.connection.packet.TypedPacket;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.support.Logger;
import ru.calbeto.taxi.driver.resource.ResourceStore;

final class PacketSendRetryTask implements Runnable
{
   private ConnectionService owner;
   private final Packet packet;
   private Controller listener;

   PacketSendRetryTask(ConnectionService manager, Packet packet)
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
         // success stays false and errMsg stays empty unless send returns true or throws; a thrown
         // exception is logged and its message kept.
         boolean success = false;
         String errMsg = "";

         try
         {
            if (this.owner.connection == null) Logger.init();

            success = this.owner.connection.send(packet);
         }
         catch (Exception exc1)
         {
        	 errMsg = exc1.getMessage();

             this.owner.getLogTag();
        	 CameraHelper.logError("Ошибка при отправке пакета на сервер (3)", exc1);         
         }

         // A failed packet that is neither a listener nor typed shows resource string 306 plus the
         // error text on the owner's label.
         if (packet instanceof PacketListener)
        	 ((PacketListener)packet).onPacket(listener, packet, success);
         else if (!success && !(packet instanceof TypedPacket))
        	 this.owner.setLabel(ResourceStore.getString((short)306) + ":\n" + errMsg);

      }
      catch (Exception exc)
      {
         // Anything thrown while reporting, for example by onPacket or setLabel, ends here and
         // goes to reportError.
         CameraHelper.reportError("Ошибка при отправке пакета", exc);
      }
   }
}
