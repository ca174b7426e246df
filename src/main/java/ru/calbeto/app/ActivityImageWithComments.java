package ru.calbeto.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;

import ru.calbeto.file.FileUtils;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.taxi.driver.R;
import ru.calbeto.taxi.driver.app.PhotoInspectionManager;

/**
 * Активити для отображения списка картинок с возможностью добавления
 * описаний и получением от пользователя команды "Отправить"
 */
public class ActivityImageWithComments extends Activity
{
  Dialog dialog;
  ImageCommentAdapter adapter;
  private Button sendButton;
  private Button cancelButton;

  /**
   * The target size is the size code of the current photo inspection, the one PhotoSaveTask
   * scales to.
   */
  private static int getHeightDivisor()
  {
    return CameraHelper.getScaledHeight(PhotoInspectionManager.getInstance().orderId);
  }
  
  private static int getWidthDivisor()
  {
    return CameraHelper.getScaledWidth(PhotoInspectionManager.getInstance().orderId);
  }
  
  /**
   * Ссылка на саму активити
   */
  ActivityImageWithComments self;

  private DialogInterface.OnClickListener itemClickListener = new PhotoSourceListener(this);

  /**
   * Обновить кнопки в зависимости от текущего состояния
   */
  final void updateButtons()
  {
    // Send shows only when the adapter holds more than one row. Otherwise Send is removed from the
    // layout and Cancel takes the full width.
    if (adapter.getCount() > 1)
    {
      sendButton.setVisibility(View.VISIBLE);
    
      LayoutParams layout = cancelButton.getLayoutParams();
      layout.height = LayoutParams.WRAP_CONTENT;
      layout.width = LayoutParams.WRAP_CONTENT;
      cancelButton.setLayoutParams(layout);
    }
    else
    {
      sendButton.setVisibility(View.GONE);

      LayoutParams layout = cancelButton.getLayoutParams();
      layout.width = LayoutParams.MATCH_PARENT;
      layout.height = LayoutParams.WRAP_CONTENT;
      cancelButton.setLayoutParams(layout);
    }
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    // Only id 1 gets the two source choices; any other id gives a dialog with just Cancel. One
    // listener serves both the items and Cancel, and each call replaces this.dialog.
    switch (id)
    {
    case 1:
      builder.setItems(new String[] { "Фото", "Из галереи" }, itemClickListener);
      break;
    }

    builder.setNegativeButton(android.R.string.cancel, itemClickListener);
    this.dialog = builder.create();

    return dialog;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Pans the window instead of resizing it, so a focused comment field stays visible above the
    // keyboard.
    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    setContentView(R.layout.list_with_send_button);

    ListView listView = (ListView)this.findViewById(R.id.listView1);
    this.sendButton = (Button)this.findViewById(R.id.buttonSend);
    this.sendButton.setOnClickListener(new CommentsDoneListener(this));
    this.cancelButton = (Button)this.findViewById(R.id.buttonCancel);
    cancelButton.setOnClickListener(new CancelClickListener(this));
    
    if (listView != null)
    {
      // Lets editable views inside list rows take focus instead of the row itself.
      listView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
      listView.setItemsCanFocus(true);
    }

    adapter = new ImageCommentAdapter(this, this);
    listView.setAdapter(adapter);
    
    this.self = this;
    
    this.updateButtons();
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Runs for every result, including cancellations, before the result code is checked.
    BaseApplication.getInstance().getService().setActive(true);
    
    // Any result other than RESULT_CANCELED is processed, not only RESULT_OK. The buttons refresh
    // only in that case.
    if (resultCode != RESULT_CANCELED)
    {
      switch (requestCode)
      {
      case 65282:
        // This request reads the image from the fixed FileUtils.storagePath and ignores the
        // returned intent.
        File file = new File(FileUtils.storagePath);
        if (file.exists())
        {
          int destW = this.getWidthDivisor();
          int destH = this.getHeightDivisor();

          // Read in the dimensions of the image on disk
          BitmapFactory.Options bmOptions = new BitmapFactory.Options();
          bmOptions.inJustDecodeBounds = true;
          BitmapFactory.decodeFile(FileUtils.storagePath, bmOptions);

          int photoW = bmOptions.outWidth;
          int photoH = bmOptions.outHeight;

          // Determine how much to scale down the image
          int scaleFactor = Math.min(photoW / destW, photoH / destH);

          // Decode the image file into a Bitmap sized to fill the view
          bmOptions.inJustDecodeBounds = false;
          // Integer division: a 3264x2448 photo with an 800x600 target gives min(4, 4) = 4 and
          // decodes to 816x612. A photo smaller than the target gives 0, which the decoder treats
          // as 1. Values that are not powers of two are rounded down.
          bmOptions.inSampleSize = scaleFactor;
          bmOptions.inPurgeable = true;
          Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.storagePath, bmOptions);

          bitmap = CameraHelper.loadRotatedBitmap(FileUtils.storagePath, bitmap, bmOptions);

          // A selected row takes the image as pending. With no selection the image becomes a new
          // row with an empty comment.
          if (adapter.selectedPosition >= 0)
            adapter.setPendingImage(bitmap);
          else
            adapter.addItem(bitmap, "");
        }
        break;

      case 65283:
        // This request takes a content Uri from the returned intent and resolves it to a file path
        // through the MediaStore DATA column.
        if (data != null)
        {
          Uri uri = data.getData();
          String[] projection = { MediaStore.Images.Media.DATA };

          // A provider may answer with no cursor, no row or no file path column (a picture that
          // is not a local file): then no row is added.
          Cursor cursor = this.getContentResolver().query(uri, projection, null, null, null);
          if (cursor == null)
            break;
          String path = null;
          try
          {
            int column = cursor.getColumnIndex(projection[0]);
            if (cursor.moveToFirst() && column >= 0)
              path = cursor.getString(column);
          }
          finally
          {
            cursor.close();
          }
          if (path == null)
            break;

          int destW = this.getWidthDivisor();
          int destH = this.getHeightDivisor();

          // Read in the dimensions of the image on disk
          BitmapFactory.Options bmOptions = new BitmapFactory.Options();
          bmOptions.inJustDecodeBounds = true;
          BitmapFactory.decodeFile(path, bmOptions);

          int photoW = bmOptions.outWidth;
          int photoH = bmOptions.outHeight;

          // Determine how much to scale down the image
          int scaleFactor = Math.min(photoW / destW, photoH / destH);

          // Decode the image file into a Bitmap sized to fill the view
          bmOptions.inJustDecodeBounds = false;
          bmOptions.inSampleSize = scaleFactor;
          bmOptions.inPurgeable = true;
          Bitmap bitmap = BitmapFactory.decodeFile(path, bmOptions);
          
          bitmap = CameraHelper.loadRotatedBitmap(path, bitmap, bmOptions);
          if (adapter.selectedPosition >= 0)
            adapter.setPendingImage(bitmap);
          else
            adapter.addItem(bitmap, "");
        }
        break;

      default:
        // Unrecognised request codes go to the superclass, but the buttons still refresh below.
        super.onActivityResult(requestCode, resultCode, data);
      }
      
      this.updateButtons();
    }
  }
}
