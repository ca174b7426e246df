package ru.calbeto.app;

import ru.calbeto.app.data.Controller;
import ru.calbeto.support.CameraHelper;

final class DelayedMessageTask extends Action
{
   private final Controller listener;
   private final String message;

   DelayedMessageTask(ConnectionService service, Controller event, String text)
   {
      this.listener = event;
      this.message = text;
   }

   @Override
   public final void perform()
   {
      // Sleeps the running thread for two seconds, then shows the message. An interrupt skips
      // callPhone and is only logged.
      try
      {
         Thread.sleep(2000L);
         listener.callPhone(this.message);
      }
      catch (Exception exc)
      {
         CameraHelper.logWarning("Ошибка при выполнении звонка в AppService.MakeCall", exc);
      }
   }
}
