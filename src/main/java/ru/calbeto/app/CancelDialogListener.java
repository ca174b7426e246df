/*
 * Dialog button handler that only cancels the dialog; the activity passed in is not kept.
 */
package ru.calbeto.app;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener
{
  CancelDialogListener(SelectFileActivity selectFileActivity)
  {
  }

  @Override
  public final void onClick(DialogInterface dialog, int id)
  {
    dialog.cancel();
  }
}
