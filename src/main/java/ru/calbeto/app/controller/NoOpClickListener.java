/*
 * Dialog choice handler that does nothing, so picking a row only moves the check mark.
 */
package ru.calbeto.app.controller;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener
{
  NoOpClickListener( ListEditor owner )
  {
    
  }
  
  @Override
  public final void onClick( DialogInterface dialog, int which )
  {
  }
}
