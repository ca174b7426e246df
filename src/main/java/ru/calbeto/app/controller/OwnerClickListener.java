/*
 * View click handler that opens the command dialog of the CommandViewController it was built for.
 */
package ru.calbeto.app.controller;

import android.view.View;

final class OwnerClickListener implements View.OnClickListener
{
  private CommandViewController owner;

  OwnerClickListener( CommandViewController owner )
  {
    this.owner = owner;
  }

  @Override
  public final void onClick( View v )
  {
    owner.showCommandsDialog();
  }  
}
