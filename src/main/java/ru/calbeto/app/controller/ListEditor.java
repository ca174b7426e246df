/*
 * Lets the user edit a list of typed parameters by tapping rows. A tap goes through
 * ItemClickListener to showEditor, which builds an AlertDialog whose body depends on the
 * parameter's type code. The save button passes that body to SaveClickListener, which reads it
 * into the shared value field and writes the result back to the row at selectedIndex. The class
 * also runs commands 7 and 50 directly and records command choices in the screen's
 * RequestFormScreen state.
 */
package ru.calbeto.app.controller;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.calbeto.app.AppActivity;
import ru.calbeto.app.BooleanParamValue;
import ru.calbeto.app.MultiSelectParamValue;
import ru.calbeto.app.ParamValue;
import ru.calbeto.app.RangedParamValue;
import ru.calbeto.app.TextParamValue;
import ru.calbeto.app.data.Controller;
import ru.calbeto.app.commands.CommandMenuType;
import ru.calbeto.taxi.driver.R;
import ru.calbeto.taxi.driver.resource.ResourceStore;
import ru.calbeto.taxi.driver.app.InputValueAdapter;

public final class ListEditor extends CommandViewController
{
  /**
   * Rows come from here. SaveClickListener reads the edited row back from it and calls
   * notifyDataSetChanged after saving.
   */
  InputValueAdapter adapter;
  /**
   * Holds the row tapped last. ItemClickListener sets it, and SaveClickListener uses it as the row
   * to write.
   */
  int selectedIndex;
  /**
   * Carries the dialog's input from SaveClickListener's read step to its write step. It holds a
   * String from a text box, a Boolean from the check box, an Integer from the range bar, or null.
   */
  Object value;
  private AdapterView.OnItemClickListener itemListener; 

  public ListEditor( AppActivity context, Controller controller, ScreenStack stack, AbsListView listView, TimedRequest request, CommandMenuType menuType, int mainViewId, int firstButtonId, int secondButtonId, int titleTextId, InputValueAdapter defaultAdapter )
  {
    // Always hands the fixed list-screen view and button ids to the superclass, whatever ids the
    // caller passes.
    super( context, controller, stack, listView, request, menuType, R.id.listView, R.id.id_cl_bottom_button_default, R.id.id_cl_bottom_button_extra, R.id.id_cl_i_text );
    itemListener = new ItemClickListener( this );
    adapter = defaultAdapter;
    listView.setOnItemClickListener( itemListener );
  }
  
  /**
   * Types 6 and 5 open no dialog at all. Type 8 fills the dialog with a choice list. Types 0 to 4
   * and 7 get a built input view, and any other type gets a dialog with no body. The same view
   * object goes to SaveClickListener, which reads the entered value from it.
   */
  final void showEditor( ParamValue slot )
  {
    View view = null;
    byte type = slot.getType();
    if ( type != 6 )
    {
    if ( type != 5 )
    {
      AlertDialog.Builder dialog = new AlertDialog.Builder( activity );
      dialog.setTitle( slot.getText() );
      if ( type == 8 )
      {
        MultiSelectParamValue multi = (MultiSelectParamValue) slot;
        // For a single choice, the first set flag becomes the checked row, so flags {false, true,
        // true} check row 1. With no flag set, -1 leaves every row unchecked.
        if ( !multi.multiple )
        {
          // Picking a row only moves the check mark. The save button reads the checked position
          // from the dialog's list.
          NoOpClickListener onClick = new NoOpClickListener( this );
          boolean[] flags = multi.getSelectedFlags();
          int selected = -1;
          for ( int i = 0; i < flags.length; i++ )
          {
            if ( flags[ i ] == true )
            {
              selected = i;
              break;
            }
          }
          String[] texts = multi.getOptionTexts();
          dialog.setSingleChoiceItems( texts, selected, onClick );
        }
        else
        {
          String[] texts = multi.getOptionTexts();
          boolean[] flags = multi.getSelectedFlags();
          // No listener is needed here, because SaveClickListener reads the checked positions from
          // the dialog's ListView when saving.
          dialog.setMultiChoiceItems( texts, flags, null );
        }
      }
      else
      {
        switch ( type )
        {
			    // Whole numbers accept digits with an optional sign. SaveClickListener later
			    // parses them with Integer.parseInt.
			    case 0:
			    {
			      EditText edit = new EditText( activity );
			      edit.setInputType( InputType.TYPE_CLASS_NUMBER | 
			                         InputType.TYPE_NUMBER_FLAG_SIGNED );
			      edit.setText( slot.toDisplayText() );
			      view = edit;
			    }
			    break;
			
			    // Types 1 and 2 also accept a decimal point. They are parsed later with
			    // Double.parseDouble.
			    case 1:
			    case 2:
			    {
			      EditText edit = new EditText( activity );
			      edit.setInputType( InputType.TYPE_CLASS_NUMBER | 
			                         InputType.TYPE_NUMBER_FLAG_SIGNED | 
			                         InputType.TYPE_NUMBER_FLAG_DECIMAL );
			      edit.setText( slot.toDisplayText() );
			      view = edit;
			    }
			    break;
			
			    case 3:
			    {
			      TextParamValue text = (TextParamValue) slot;
			      EditText edit = new EditText( activity );
			      // A length of zero or less means no limit. Otherwise the box stops accepting
			      // input past that many characters.
			      if ( text.length > 0 )
			      {
			        edit.setFilters( new InputFilter[] { new InputFilter.LengthFilter( text.length ) } );
			      }
			      edit.setText( text.toDisplayText() );
			      view = edit;
			    }
			    break;
			
			    case 4:
			    {
			      CheckBox box = new CheckBox( activity );
			      // value must hold a non-null Boolean here, or the cast and the unboxing fail.
			      box.setChecked( ( (Boolean) ( (BooleanParamValue) slot).value ).booleanValue() );
			      view = box;
			    }
			    break;
			
			    case 7:
			    {
			    	LayoutInflater factory = activity.getLayoutInflater();
			      view = factory.inflate( R.layout.input_item_number_range, null );
			      RangedParamValue nSlot = (RangedParamValue) slot;
			      ((TextView) view.findViewById( R.id.ivnr_left_text )).setText( "" + nSlot.minimum );
			      ((TextView) view.findViewById( R.id.ivnr_right_text )).setText( "" + nSlot.maximum );
			      ((TextView) view.findViewById( R.id.ivnr_top_text )).setText( String.format( "%s: %s", nSlot.getText(), nSlot.toDisplayText() ) );
			      SeekBar seekBar = (SeekBar) view.findViewById( R.id.ivnr_seek_bar );
			      // The bar runs from 0 to maximum minus minimum, so progress is an offset from
			      // minimum. With minimum 10, maximum 50 and value 25, the bar gets max 40 and
			      // progress 15.
			      seekBar.setMax( nSlot.maximum - nSlot.minimum );
			      seekBar.setProgress( ((Integer) nSlot.value).intValue() - nSlot.minimum );
			      // Keeps the top label in step with the bar while it moves.
			      SeekBarListener listener = new SeekBarListener( this, view, nSlot );
			      seekBar.setOnSeekBarChangeListener( listener );
			    }
			    break;
        }
        // For every type except 8, the built view becomes the dialog body. That view is null for
        // types the switch does not handle.
        dialog.setView( view );
      }
      // The save handler receives the type, the parameter and the view so that it can read the
      // input back.
      dialog.setPositiveButton( ResourceStore.getString( (short) 193 ), new SaveClickListener( this, type, slot, view ) );
      dialog.setNegativeButton( ResourceStore.getString( (short) 189 ), new CancelClickListener( this ) );
      dialog.show();
    }
    }
  }
  

  /**
   * Response types 7 and 50 are run at once as commands and reported as handled. Any other type
   * goes to the superclass.
   */
  @Override
  public final boolean canHandle( int responseType )
  {
    boolean retVal;
    if ( responseType == 7 || responseType == 50 )
    {
      performCommand( responseType );
      retVal = true;
    }
    else
    {
      retVal = super.canHandle( responseType );
    }
    return retVal;
  }

  /**
   * Every response type except 7 may be offered as a command.
   */
  @Override
  protected final boolean allowCommand( int responseType )
  {
    return responseType != 7;
  }

  /**
   * Only the low byte of the command counts, so 263 acts as 7. Command 7 clears the chosen command
   * and marks the form as not submitted. Any other command marks the form submitted and stores its
   * low byte.
   */
  @Override
  public final void onItemSelected( int commandSelected )
  {
    if ( (byte) commandSelected == 7  )
    {
      ((RequestFormScreen) this.getState()).selectedCommand = 0;
      ((RequestFormScreen) this.getState()).submitted = false;
      getState();
    }
    else
    {
      ((RequestFormScreen) this.getState()).submitted = true;
      ((RequestFormScreen) this.getState()).selectedCommand = commandSelected & 0xFF;
      getState();
    }
    // When the state does not accept this key, the navigator is asked to check it for this
    // controller.
    if ( !state.acceptsKey( commandSelected & 0xFF ) )
    {
      navigator.checkItem( self, commandSelected & 0xFF );
    }
  }  
}
