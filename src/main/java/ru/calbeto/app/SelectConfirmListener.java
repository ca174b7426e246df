/*
 * Confirms a folder choice in the file picker: the item's path goes into a result intent under the
 * key "result", then the activity reports RESULT_OK and finishes.
 */
package ru.calbeto.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

final class SelectConfirmListener implements DialogInterface.OnClickListener
{
  private SelectFileActivity activity;
  private final FileListItem item;

  SelectConfirmListener(SelectFileActivity selectFileActivity, FileListItem item)
  {
    this.activity = selectFileActivity;
    this.item = item;
  }

  @Override
  public final void onClick(DialogInterface dialog, int id)
  {
    Intent intent = new Intent();
    Bundle bundle = new Bundle();
    bundle.putString("result", this.item.path);
    intent.putExtras(bundle);
    // Uses the same extra key and result code as a plain file pick in SelectFileActivity, so the
    // caller reads both alike.
    this.activity.setResult(Activity.RESULT_OK, intent);
    this.activity.finish();
  }
}
