/*
 * Opens the owning ListEditor's edit dialog for the list row that was tapped.
 */
package ru.calbeto.app.controller;

import android.view.View;
import android.widget.AdapterView;

import ru.calbeto.app.ParamValue;

final class ItemClickListener implements AdapterView.OnItemClickListener
{
  private ListEditor owner;
  
  ItemClickListener( ListEditor owner )
  {
    this.owner = owner;
  }
  
  @Override
  public final void onItemClick( AdapterView parent, View view, int i, long l )
  {
    // This is set before showEditor so that SaveClickListener later writes the edited value back
    // to this same row.
    owner.selectedIndex = i;
    owner.showEditor( (ParamValue) owner.adapter.getItem( i ) );
  }  
}
