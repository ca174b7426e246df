/*
 * Saves the edit dialog's input into the tapped parameter when the save button is pressed. The
 * input is first read into the owner ListEditor's shared value field; multi-select parameters are
 * read straight into the parameter's selection instead. The value is then converted according to
 * the row's type, set on the row at the owner's selectedIndex, and the adapter is refreshed.
 * Errors in either step are reported rather than thrown.
 */
package ru.calbeto.app.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import ru.calbeto.app.MultiSelectParamValue;
import ru.calbeto.app.ParamValue;
import ru.calbeto.app.RangedParamValue;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.support.misc.TextFormat;
import ru.calbeto.taxi.driver.R;

final class SaveClickListener implements DialogInterface.OnClickListener
{
  private ListEditor owner;
  private final ParamValue item;
  private final byte type;
  /**
   * Holds the dialog body built by showEditor. It is null for choice lists and for unhandled
   * types.
   */
  private final View view;

  SaveClickListener( ListEditor owner, byte type, ParamValue item, View view )
  {
    this.owner = owner;
    this.type = type;
    this.item = item;
    this.view = view;
  }

  @Override
  public final void onClick( DialogInterface dialog, int which )
  {
    try
    {
      if ( type == 8 )
      {
        MultiSelectParamValue multi = (MultiSelectParamValue) item;
        // The selection is rebuilt from the list's checked positions rather than merged with the
        // old one.
        multi.selected.clear();
        ListView listView = ((AlertDialog) dialog ).getListView();
        SparseBooleanArray flags = listView.getCheckedItemPositions();
        for ( int index = 0; index < flags.size(); index++ )
        {
          int key = flags.keyAt( index );
          // Entries in the checked array can be false, so each key is tested before it is
          // selected.
          if ( flags.get( key ) )
          {
            // In single-choice mode each selected key clears the others first, so only the last
            // checked position stays selected.
            if ( multi.multiple == false )
            {
              multi.selected.clear();
              multi.select( key );
            }
            else
            {
              multi.select( key );
            }
          }
        }
      }
      else
      {
        if ( type == 7 )
        {
          RangedParamValue range = (RangedParamValue) item;
          SeekBar seekBar = (SeekBar) view.findViewById( R.id.ivnr_seek_bar );
          // Progress is an offset, so minimum is added back: progress 15 with minimum 10 stores
          // 25.
          owner.value = seekBar.getProgress() + range.minimum;
        }
        else
        if ( view instanceof EditText )
        {
          owner.value = ((EditText) view).getText().toString();
        }
        else
        if ( view instanceof CheckBox )
        {
          owner.value = ((CheckBox) view).isChecked();
        }
        else
        {
          // Types with no input view store null.
          owner.value = null;
        }
      }
      ListEditor editor = owner;
      try
      {
        // The row is read again from the adapter at selectedIndex, which ItemClickListener set
        // when the dialog was opened.
        ParamValue current = (ParamValue) editor.adapter.getItem( editor.selectedIndex );
        switch ( current.getType() )
        {
          case 0:
            // An empty box saves 0. Text that does not parse throws, and the inner catch reports
            // it.
            if ( TextFormat.isNullOrEmpty( (String) editor.value ) )
            {
              current.setValue( Integer.valueOf( 0 ) );
              break;
            }
            current.setValue( Integer.valueOf( Integer.parseInt( (String) editor.value ) ) );
            break;

          case 1:
          case 2:
            // Decimals work the same way: an empty box gives 0.0.
            if ( TextFormat.isNullOrEmpty( (String) editor.value ) )
            {
              current.setValue( Double.valueOf( 0.0 ) );
              break;
            }
            current.setValue( Double.valueOf( Double.parseDouble( (String) editor.value ) ) );
            break;

          case 3:
          case 4:
          case 7:
          case 8:
            // These types take the stored value as it is.
            current.setValue( editor.value );
            break;

          // Other types keep their value, but the list is still refreshed.
          default:
            break;
        }
        editor.adapter.notifyDataSetChanged();
      }
      catch ( Exception e )
      {
        // Errors from converting or setting the value end up here.
        CameraHelper.reportError( "Ошибка при сохранении отредактированного значения", e );
      }
    }
    catch ( Exception e )
    {
      // Failures while reading the dialog, such as a wrong cast, end up here, and the save step is
      // skipped.
      CameraHelper.reportError( "Ошибка при редактировании значения", e );
    }
  }

}
