/*
 * Click handler that takes the adapter's current items, hands them to the application service's
 * message queue, and only then closes the activity.
 */
package ru.calbeto.app;

import android.view.View;

import java.util.ArrayList;

final class CommentsDoneListener implements View.OnClickListener {
	private ActivityImageWithComments activity;

	CommentsDoneListener(ActivityImageWithComments o) {
		this.activity = o;
	}

	@Override
	public final void onClick(View arg) {
		ArrayList list = this.activity.adapter.getItems();
		BaseApplication.getInstance().getService().enqueueMessage(list);
		this.activity.finish();
	}
}
