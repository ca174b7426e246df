package ru.calbeto.app;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Удобный способ хранения отображаемых данных в список 
 */
final class FileViewHolder {
	/**
	 * Either field stays null when the activity gives no view id for it.
	 */
	public TextView label;
	public ImageView icon;
}
