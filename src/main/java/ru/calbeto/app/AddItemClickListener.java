/*
 * Sets the selection to -1, so no existing entry is targeted, then opens the photo dialog.
 */
package ru.calbeto.app;

import android.view.View;

final class AddItemClickListener implements View.OnClickListener
{
	private ImageCommentAdapter adapter;

	AddItemClickListener(ImageCommentAdapter adapter)
	{
		this.adapter = adapter;
	}


	public final void onClick(View view)
	{
		adapter.selectedPosition = -1;
		adapter.showPhotoDialog();
	}

}
