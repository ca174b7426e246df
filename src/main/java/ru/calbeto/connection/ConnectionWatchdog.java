/*
 * A one-shot scheduled task that reports status through the connection's controller: execute calls
 * pushStatus and then always marks itself done, even when pushStatus throws, and such errors are
 * only reported. The done flag has its own lock because SocketConnection calls markDone from other
 * threads to retire an older watchdog.
 */
package ru.calbeto.connection;

import ru.calbeto.support.CameraHelper;
import ru.calbeto.app.ScheduledTask;

final class ConnectionWatchdog implements ScheduledTask {

    private SocketConnection connection;

  private Object lock;

   private boolean done;

   ConnectionWatchdog(SocketConnection connection) {
     this.connection = connection;
        this.lock = new Object();
       this.done = false;
  }

    @Override
    public final void execute() {
      try {
        try {
      this.connection.client.pushStatus();
        }
        finally {
         this.markDone();
        }
      }
        catch (Exception e) {
            CameraHelper.reportError("Ошибка при обработке состояния - сигнализация о потере связи с сервером", e);
        }
   }

    @Override
    public final boolean isDone() {
        synchronized (this.lock) {
          return this.done;
        }
   }

   @Override
   public final int getInterval() {
      return 5000;
    }
  
    public final void markDone() {
        synchronized (this.lock) {
            this.done = true;
        }
    }

}
