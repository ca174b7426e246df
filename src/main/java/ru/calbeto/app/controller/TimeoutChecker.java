/*
 * Scheduled task that requests a timed request's screen again once its timeout passes while that
 * request is the top presentation. The first tick after startTimer only records the time. Later
 * ticks compare the elapsed milliseconds with remainingTimeout times 1000; when it is exceeded
 * they call requestScreen with savedId and restart the clock. A 30 second timeout therefore fires
 * about every 30000 ms until done is set.
 */
package ru.calbeto.app.controller;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.BuildFlags;
import ru.calbeto.app.ScheduledTask;
import ru.calbeto.app.data.Controller;

final class TimeoutChecker implements ScheduledTask {
   boolean done;
   private TimedRequest request;

   TimeoutChecker(TimedRequest request) {
      this.request = request;
      this.done = false;
   }

   @Override
   public final void execute() {
      TimedRequest request = this.request;
      Controller service = BaseApplication.getInstance().getService();
      if(request.remainingTimeout > 0 && service.getTopPresentation() == request) {
         if(request.active) {
            request.lastTickMillis = System.currentTimeMillis();
            request.active = false;
         } else if(Math.abs(System.currentTimeMillis() - request.lastTickMillis) > (long)(request.remainingTimeout * 1000)) {
            service.requestScreen(request.savedId);
            request.lastTickMillis = System.currentTimeMillis();
            BuildFlags.isEnabled();
         }
      }

   }

   @Override
   public final boolean isDone() {
      return this.done;
   }

   @Override
   public final int getInterval() {
      return 1000;
   }
}
