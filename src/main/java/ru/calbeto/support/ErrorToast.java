/*
 * Action that shows a long toast of the message and the error's own message; error must not be
 * null, since perform reads it.
 */
package ru.calbeto.support;

import android.widget.Toast;

import ru.calbeto.app.Action;

final class ErrorToast extends Action {
	private final String message;
	private final Throwable error;

	ErrorToast(String message, Throwable error) {
		this.message = message;
		this.error = error;
	}

	@Override
	public final void perform() {
		Toast.makeText(CameraHelper.app, message + ":" + error.getMessage(),
				Toast.LENGTH_LONG).show();
	}
}
