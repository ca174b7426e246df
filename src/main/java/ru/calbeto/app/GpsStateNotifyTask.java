/*
 * An Action that, when performed, passes the owning ConnectionService's current gpsState to its
 * notifyStateChanged under code 2.
 */
package ru.calbeto.app;

final class GpsStateNotifyTask extends Action
{
   private ConnectionService owner;

   GpsStateNotifyTask(ConnectionService manager)
   {
      this.owner = manager;
   }

   @Override
   public final void perform()
   {
      // gpsState is read when perform runs, not when the task is created.
      this.owner.notifyStateChanged(2, this.owner.gpsState);
   }
}
