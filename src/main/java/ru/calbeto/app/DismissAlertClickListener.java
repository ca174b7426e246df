/*
 * A view click listener holding one ConnectionService reference; the clicked view is ignored, so
 * one instance can serve several views.
 */
package ru.calbeto.app;

import android.view.View;

/**
 * Sends every click on its view to the owner's dismissAlert().
 */
final class DismissAlertClickListener implements View.OnClickListener
{
   private ConnectionService owner;

   DismissAlertClickListener(ConnectionService manager)
   {
      this.owner = manager;
   }

   @Override
   public final void onClick(View view)
   {
      this.owner.dismissAlert();
   }
}
