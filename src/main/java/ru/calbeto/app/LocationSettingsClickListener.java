/*
 * Opens the system location settings screen on click and starts it for a result from the owner's
 * serviceClient. serviceClient must be an Activity for the cast to succeed, and the result comes
 * back with request code 65281.
 */
package ru.calbeto.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class LocationSettingsClickListener implements View.OnClickListener
{
   private ConnectionService owner;

   LocationSettingsClickListener(ConnectionService manager)
   {
      this.owner = manager;
   }

   @Override
   public final void onClick(View view)
   {
      Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
      ((Activity)this.owner.serviceClient).startActivityForResult(intent, 65281);
   }
}
