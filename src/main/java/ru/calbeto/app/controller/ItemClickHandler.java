/*
 * Connects a list's row taps to a CommandViewController, choosing by the row item's type whether
 * to toggle it locally or hand its key to the controller.
 */
package ru.calbeto.app.controller;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * A tap on a checkable row flips its mark and redraws the list; a tap on any other row opens the
 * owner's command dialog for that row's key.
 */
final class ItemClickHandler implements AdapterView.OnItemClickListener {
    private CommandViewController owner;

    ItemClickHandler(CommandViewController owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // The cast assumes every row the adapter returns is a ListItem; anything else throws
        // ClassCastException here.
        ListItem item = (ListItem) parent.getItemAtPosition(position);
        if (item instanceof CheckableListItem) {
            ((CheckableListItem) item).checked = !((CheckableListItem) item).checked;
            ((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
        } else {
            owner.showCommandDialog(item.key);
        }
    }
}
