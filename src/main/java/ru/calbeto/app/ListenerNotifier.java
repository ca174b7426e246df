/*
 * Delivers one send result to a batch of listeners when run: each array element is cast to
 * ConnectionListener and given the controller and success flag fixed at construction.
 */
package ru.calbeto.app;

import ru.calbeto.app.data.Controller;
import ru.calbeto.connection.ConnectionListener;
import ru.calbeto.support.CameraHelper;

final class ListenerNotifier implements Runnable
{
   private final Object[] listeners;
   private final Controller event;
   private final boolean success;

   ListenerNotifier(ConnectionService service, Object[] list, Controller object, boolean flag)
   {
      this.listeners = list;
      this.event = object;
      this.success = flag;
   }

   @Override
   public final void run()
   {
      try
      {
         for (Object item : listeners)
         {
            // A listener that throws only has its stack trace printed, so the rest of the array is
            // still notified.
            try
            {
               ((ConnectionListener)item).onResult(event, success);
            }
            catch (Exception exc)
            {
            	exc.printStackTrace();
            }
         }

      }
      catch (Exception exc)
      {
         CameraHelper.logWarning("Ошибка при уведомлении об изменении состояния подключения", exc);
      }
   }
}
