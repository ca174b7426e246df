/*
 * Serves two click sources, each with its own constructor: a view click calls reset() on the
 * ConnectionService, and a preference click opens dialog 1 of the ResetPreferenceActivity. Each
 * instance fills only the field its own constructor sets.
 */
package ru.calbeto.app;

import android.preference.Preference;
import android.view.View;

final class ResetClickListener implements View.OnClickListener, Preference.OnPreferenceClickListener
{
  private ConnectionService owner;
  private ResetPreferenceActivity activity;

  ResetClickListener(ConnectionService manager)
  {
    this.owner = manager;
  }

  ResetClickListener(ResetPreferenceActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onClick(View view)
  {
    this.owner.reset();
  }

  @Override
  public final boolean onPreferenceClick(Preference p)
  {
    activity.showDialog(1);
    return false;
  }
}
