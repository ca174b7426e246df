/*
 * Cancel handler for SelectListDialog that removes the dialog's state from the navigator first,
 * then reports it through the listener's onStateChanged when a listener is set.
 */
package ru.calbeto.app.controller;

import android.view.View;

final class NegativeClickListener implements View.OnClickListener {
   private SelectListDialog dialog;

   NegativeClickListener(SelectListDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View view) {
      this.dialog.navigator.removeModel(this.dialog.getState());
      StateListener listener = ((CallbackState)this.dialog.getState()).listener;
      if(listener != null) {
         listener.onStateChanged((CallbackState)this.dialog.getState());
      }

   }
}
