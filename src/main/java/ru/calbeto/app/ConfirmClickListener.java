/*
 * Positive-button listener of question dialog 3: it reports answer 1 with the stored query id to
 * the shared service.
 */
package ru.calbeto.app;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
	private final int queryId;

	ConfirmClickListener(AppActivity activity, int queryId) {
		this.queryId = queryId;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		AppActivity.service.onDialogAnswer(queryId, 1);
	}

}
