/*
 * List adapter that inflates a fresh row for each ParamValue. Type 5 gives the R.layout.delimeter
 * row with no text, and type 6 gives a group header showing getText. Every other type gives a name
 * row showing getText and a value row showing toDisplayText. Each row carries its ViewHolder as
 * its tag. Text sizes come either from setting 94, read as a string with default 3, or from
 * TextSizer.
 */
package ru.calbeto.taxi.driver.app;

import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.ParamValue;
import ru.calbeto.support.misc.TextSizer;
import ru.calbeto.taxi.driver.R;

public final class InputValueAdapter extends ArrayAdapter {

	private Object lock = new Object();
	
	private List items;
	
	private Activity context;
	
	private int layoutRes;
	
	private int nameViewId, valueViewId;
	
	public InputValueAdapter(Activity context, int textViewResourceId, List objects, int dropDownViewResourceId, int nameViewId, int valueViewId) {
		super(context, R.layout.input_value_item, objects);
		
		// items is the same list handed to the base class, so getView reads what the adapter
		// holds.
		this.items = objects;
		this.context = context;
		this.layoutRes = R.layout.input_value_item;
		this.nameViewId = R.id.tvInputName;
		this.valueViewId = R.id.tvInputValue;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		synchronized (lock) {
			// Every item must be a ParamValue; any other item throws ClassCastException here.
			ParamValue paramValue = (ParamValue) this.items.get(position);	
				LayoutInflater inflater = context.getLayoutInflater();				
				ViewHolder holder = new ViewHolder();
				View itemView;
				if ((paramValue.getType()) == 5) {
					holder.rootView = inflater.inflate(R.layout.delimeter, null,
							true);
					itemView = holder.rootView;
				} else if ((paramValue.getType()) == 6) {
					holder.rootView = inflater.inflate(R.layout.group, null,
							true);
					View view = holder.rootView.findViewById(R.id.id_gr_text);
					TextView v = (TextView) view;
					int val_size = BaseApplication.getInstance()
							.getPreferences().getIntFromString(94, 3);

					// The group header size is val_size × 4 dip, so the default 3 gives 12 dip.
					v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (val_size << 2));
					itemView = holder.rootView;
				} else {
					// For ordinary items the holder keeps no root view
					itemView = inflater.inflate(this.layoutRes, null, true);
					holder.nameView = (TextView) itemView
							.findViewById(this.nameViewId);
					TextSizer.applyTitleTextSize(holder.nameView);

					int val_size = BaseApplication.getInstance()
							.getPreferences().getIntFromString(94, 3);

					// The name size is val_size × 8 dip, 24 by default, and it replaces the size
					// TextSizer just set.
					holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
							(val_size << 3));

					holder.valueView = (TextView) itemView
							.findViewById(this.valueViewId);
					// The value keeps its TextSizer size.
					TextSizer.applySmallTextSize(holder.valueView);					
				}
				
				itemView.setTag(holder);
				
				// Delimiter rows take no text.
				if ((paramValue.getType()) == 5) {
				} else if ((paramValue.getType()) == 6) {
					TextView view = (TextView) holder.rootView
							.findViewById(R.id.id_gr_text);
					view.setText(paramValue.getText());

				} else {
					holder.nameView.setText(paramValue.getText());
					holder.valueView.setText(paramValue.toDisplayText());
				}
			return itemView;
		}
	}
	
}
