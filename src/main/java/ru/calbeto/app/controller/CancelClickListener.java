/*
 * Dialog button handler that cancels the dialog it is clicked in, so nothing gets saved.
 */
package ru.calbeto.app.controller;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener
{
  CancelClickListener( ListEditor owner )
  {
    
  }
  
  @Override
  public final void onClick( DialogInterface dialog, int which )
  {
    dialog.cancel();
  }
}
