/*
 * Click handler that closes the given ActivityImageWithComments without queuing anything, unlike
 * CommentsDoneListener.
 */
package ru.calbeto.app;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
private ActivityImageWithComments activity;

	CancelClickListener(ActivityImageWithComments o) {
		this.activity = o;
	}

	@Override
	public final void onClick(View arg) {
		this.activity.finish();
	}
}
