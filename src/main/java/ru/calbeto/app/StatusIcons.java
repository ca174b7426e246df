/*
 * Holds the status drawables for connection and GPS state in static fields, which
 * BaseApplication.onCreate loads from resources.
 */
package ru.calbeto.app;

import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

/**
 * Пиктограммы состояния GPS и связи с сервером
 */
public final class StatusIcons extends LinearLayout {

	public static Drawable connectionFail;
	public static Drawable connectionOk;
	public static Drawable gpsOff;
	public static Drawable gpsStarting;
	public static Drawable gpsStarted;

	protected StatusIcons() {
		super(null);
	}

}
