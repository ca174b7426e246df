/*
 * Dialog button handler that opens the clicked folder in the picker, making the activity's file
 * list load the folder's path instead of selecting it.
 */
package ru.calbeto.app;

import android.content.DialogInterface;

final class OpenFolderListener implements DialogInterface.OnClickListener
{
  private SelectFileActivity activity;
  private final FileListItem item;
  
  OpenFolderListener(SelectFileActivity selectFileActivity, FileListItem item)
  {
    this.activity = selectFileActivity;
    this.item = item;
  }

  @Override
  public final void onClick(DialogInterface dialog, int id)
  {
    activity.adapter.loadDirectory(item.path);
  }
}
