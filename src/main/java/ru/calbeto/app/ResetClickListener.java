package ru.calbeto.app;

import android.view.View;

/**
 * Sends every click on its view to the owner's reset(); the view itself is ignored.
 */
final class ResetClickListener implements View.OnClickListener
{
  private ConnectionService owner;

  ResetClickListener(ConnectionService manager)
  {
    this.owner = manager;
  }

  @Override
  public final void onClick(View view)
  {
    this.owner.reset();
  }
}
