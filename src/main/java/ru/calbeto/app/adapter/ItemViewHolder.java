/*
 * Holds one inflated row and its child views for CounterListAdapter.getView; a child stays null
 * when its layout id is 0.
 */
package ru.calbeto.app.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public final class ItemViewHolder {
	public View view;
	public ImageView icon;
	public TextView titleText;
    public TextView timeText;		
	public CheckBox checkBox;

	protected ItemViewHolder(CounterListAdapter adapter) {}
}
