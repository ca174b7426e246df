/*
 * Confirm handler for SelectListDialog that passes the dialog's current selectedPositions vector
 * to the listener's onStateItems, without removing the dialog's state itself.
 */
package ru.calbeto.app.controller;

import android.view.View;

final class PositiveClickListener implements View.OnClickListener {
   private SelectListDialog dialog;

   PositiveClickListener(SelectListDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View view) {
      StateListener listener = ((CallbackState)this.dialog.getState()).listener;
      if(listener != null) {
         listener.onStateItems((CallbackState)this.dialog.getState(), this.dialog.getSelectedPositions());
      }

   }
}
