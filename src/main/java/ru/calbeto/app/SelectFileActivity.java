/*
 * Lets the user browse folders and pick a file or folder, returning its path to the caller. Intent
 * extras supply the start folder, a folders-only flag, and the layout and view ids for rows.
 * FileListAdapter loads each directory, and a click either descends, asks for confirmation or
 * finishes with the path.
 */
package ru.calbeto.app;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import ru.calbeto.file.FileUtils;
import ru.calbeto.support.CameraHelper;

public class SelectFileActivity extends ListActivity implements AdapterView.OnItemClickListener
{
  int fileImageId;
  int folderImageId;
  int imageViewId;
  FileListAdapter adapter;
  int textViewId;
  int layoutId;
  
  private boolean foldersOnly;
  private String startFolder = "";

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    try
    {
      super.onCreate(savedInstanceState);
      // Extras are required: if they are absent, containsKey throws and setup ends in reportError
      // with no adapter or click listener installed.
      Bundle extras = this.getIntent().getExtras();

      if (extras.containsKey("start_folder"))
        startFolder = extras.getString("start_folder");
      else
        startFolder = FileUtils.getStoragePath();
      
      if (extras.containsKey("show_folders_only"))
        foldersOnly = extras.getBoolean("show_folders_only");

      layoutId = extras.getInt("list_layout");
      imageViewId = extras.getInt("list_id_image_view");
      folderImageId = extras.getInt("list_id_image_folder");
      fileImageId = extras.getInt("list_id_image_file");
      textViewId = extras.getInt("list_id_text_view");

      adapter = new FileListAdapter(this, this, layoutId, startFolder);
      this.setListAdapter(adapter);
      adapter.loadDirectory(startFolder);
      this.getListView().setOnItemClickListener(this);
    }
    catch (Exception exc)
    {
      CameraHelper.reportError("Ошибка при отображении окна со списком файлов", exc);
    }
  }
  
  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id)
  {
    FileListItem item = (FileListItem)adapter.getItem(position);

    // In folders-only mode, a click on a real folder (type 2, not the ".." entry) asks whether to
    // select it, cancel, or open it.
    if ((!item.label.equalsIgnoreCase("..")) && (foldersOnly) && (item.type == 2))
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage("Вы хотите выбрать \"" + item.label + "\"?");
      builder.setCancelable(false);
      builder.setPositiveButton("Выбрать", new SelectConfirmListener(this, item));
      builder.setNeutralButton("Отмена", new CancelDialogListener(this));
      builder.setNegativeButton("Открыть", new OpenFolderListener(this, item));
      builder.show();
    }
    else if (item.type == 2)
    {
      adapter.loadDirectory(item.path);
    }
    else
    {
      // A click on a file returns its path only when folders are not restricted; in folders-only
      // mode it does nothing.
      if (!foldersOnly)
      {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("result", item.path);
        intent.putExtras(bundle);
        this.setResult(RESULT_OK, intent);
        this.finish();
      }
    }
  }
}
