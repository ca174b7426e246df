package ru.calbeto.app;

import android.view.View;

/**
 * Sends every click on its view to the owner's showAlert().
 */
final class ShowAlertClickListener implements View.OnClickListener
{
   private ConnectionService owner;

   ShowAlertClickListener(ConnectionService manager)
   {
      this.owner = manager;
   }

   @Override
   public final void onClick(View view)
   {
      this.owner.showAlert();
   }
}
