/*
 * Keeps the range dialog's top label showing the parameter's text and the value the seek bar now
 * points at, which is minimum plus progress, while the bar moves.
 */
package ru.calbeto.app.controller;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.calbeto.app.RangedParamValue;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.taxi.driver.R;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
  private View view;
  private RangedParamValue field;

  public SeekBarListener( ListEditor owner, View view, RangedParamValue field )
  {
    this.view = view;
    this.field = field;
  }

  @Override
  public final void onProgressChanged( SeekBar seekBar, int value, boolean manual )
  {
    // With minimum 10 and progress 15, the label shows the text followed by 25. The %d format
    // works because minimum plus progress is an int. The value is computed from the bar itself, so
    // the same result holds whether the change came from a touch or from code.
    try
    {
      ((TextView) view.findViewById( R.id.ivnr_top_text )).setText( String.format( "%s: %d", 
                                                                          field.getText(), 
                                                                          field.minimum + seekBar.getProgress() ) );
    }
    catch ( Exception e )
    {
      CameraHelper.reportError( "Ошибка при обновлении элемента", e );
    }
  }

  /**
   * Touch start and stop need no handling, because every progress change already refreshes the
   * label.
   */
  @Override
  public final void onStartTrackingTouch( SeekBar seekBar )
  {
  }

  @Override
  public final void onStopTrackingTouch( SeekBar seekBar )
  {
  }

}
