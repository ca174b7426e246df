/*
 * Stores the clicked row's position, read from the button id, as the target of the next photo,
 * then opens the photo dialog.
 */
package ru.calbeto.app;

import android.view.View;

final class ChangeImageClickListener implements View.OnClickListener
{
	final ImageCommentAdapter adapter;

	ChangeImageClickListener(ImageCommentAdapter adapter)
	{
		this.adapter = adapter;
	}

	public final void onClick(View v) {
		int position = v.getId();
		adapter.selectedPosition = position;
		adapter.showPhotoDialog();
	}

};
