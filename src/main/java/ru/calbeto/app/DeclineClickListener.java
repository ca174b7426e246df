/*
 * Dialog click handler bound to one query id at construction; any click answers that query through
 * AppActivity.service.
 */
package ru.calbeto.app;

import android.content.DialogInterface;

final class DeclineClickListener implements DialogInterface.OnClickListener {
	private final int queryId;

	DeclineClickListener(AppActivity activity, int queryId) {
		this.queryId = queryId;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// A negative answer reports -1, then closes the dialog.
		AppActivity.service.onDialogAnswer(queryId, -1);
		dialog.cancel();
	}

}
