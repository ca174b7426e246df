/*
 * Handles refusal of the GPS prompt: the owner's GPS alert is dismissed and the refusal is written
 * to the GPS event log.
 */
package ru.calbeto.app;

import android.view.View;

import ru.calbeto.location.GpsTracker;

final class LocationDeniedClickListener implements View.OnClickListener
{
   private ConnectionService owner;

   LocationDeniedClickListener(ConnectionService manager)
   {
      this.owner = manager;
   }

   @Override
   public final void onClick(View view)
   {
      this.owner.dismissGpsAlert();
      GpsTracker.logEvent("Пользователь отказался включать GPS");
   }
}
