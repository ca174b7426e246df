/*
 * Row views set by InputValueAdapter; rootView is set only for delimiter and group rows.
 */
package ru.calbeto.taxi.driver.app;

import android.view.View;
import android.widget.TextView;

final class ViewHolder {
	
	public View rootView;
	
	public TextView nameView;
	
	public TextView valueView;
	
}
