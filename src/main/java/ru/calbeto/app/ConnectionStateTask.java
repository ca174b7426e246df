package ru.calbeto.app;

import ru.calbeto.support.CameraHelper;

final class ConnectionStateTask implements Runnable
{
   private ConnectionService owner;

   ConnectionStateTask(ConnectionService manager)
   {
      this.owner = manager;
   }

   @Override
   public final void run()
   {
      // Exceptions from resendMessagesIfIdle are logged as warnings and never leave run().
      try
      {
         this.owner.resendMessagesIfIdle();
      }
      catch (Exception exc)
      {
         CameraHelper.logWarning("Ошибка при уведомлении об изменении состояния подключения" ,exc);
      }
   }
}
