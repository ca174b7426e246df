/*
 * Removes the entry at the position stored as the clicked button's id, then lets the activity
 * update its buttons and refreshes the list.
 */
package ru.calbeto.app;

import android.view.View;

final class RemoveItemClickListener implements View.OnClickListener
{
	private ImageCommentAdapter adapter;

	RemoveItemClickListener(ImageCommentAdapter adapter)
	{
		this.adapter = adapter;
	}


	public final void onClick(View v) {
		int position = v.getId();
		adapter.items.remove(position);
		adapter.comments.updateButtons();
		adapter.notifyDataSetChanged();
	}

};
