/*
 * Shows settings Option rows, inflating each option's layout only once. It keeps that view, plus
 * its label, value, image and checkbox views, on the Option itself, so convertView is ignored. The
 * text, summary and checkbox state are bound again on every call. This is what lets SettingsPage
 * refresh the screen with notifyDataSetChanged after a setting changes.
 */
package ru.calbeto.app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import ru.calbeto.app.BuildFlags;
import ru.calbeto.app.settings.CheckBoxOption;
import ru.calbeto.app.settings.Option;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.support.misc.TextSizer;

public final class OptionAdapter 
	extends ArrayAdapter
{
	private Vector items;
	private Activity activity;
	
	public OptionAdapter(Activity activity, Vector items)
	{
		// Resource 0 is passed because getView inflates each option's own layout instead.
		super(activity, 0, items);
		
		this.items = items;
		this.activity = activity;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) 
	{
		Option option = (Option) this.items.get(position);
		View convertedView = null;

		LayoutInflater inflater = this.activity.getLayoutInflater();
		
		if (option.view != null)
			convertedView = option.view;
		else
		{
			if (option.getLayoutRes() != 0)
			{
				convertedView = 
					inflater.inflate(
						option.getLayoutRes(), null, true);

				if (option.getPrimaryTextId() != 0)
				{
					option.labelView = convertedView.findViewById(option.getPrimaryTextId());
					// The label is checked for TextView before sizing, while the value view below
					// is cast directly and must be a TextView.
					if (option.labelView instanceof TextView)
						TextSizer.applyTitleTextSize((TextView) option.labelView);
				}

				if (option.getSecondaryTextId() != 0)
				{
					option.valueView = convertedView.findViewById(option.getSecondaryTextId());
					TextSizer.applySmallTextSize((TextView) option.valueView);
				}
				
				if (option.getImageViewId() != 0)
				{
					option.imageView = convertedView.findViewById(option.getImageViewId());
					((ImageView) option.imageView).setImageResource(option.getImageResource());
				}
				
				// getType() returns the option type; 3 is a CheckBoxOption.
				switch (option.getType())
				{
				// Only CheckBoxOption uses type 3, so the cast holds; the checkbox id comes from
				// the option.
				case 3:
					CheckBoxOption checkBoxOption = (CheckBoxOption) option;
					if (checkBoxOption.getCheckBoxId() != 0)
						checkBoxOption.checkBox = 
							(CheckBox) convertedView.findViewById(checkBoxOption.getCheckBoxId());
					break;
				}
			}
			else
			{
				BuildFlags.isEnabled();
				CameraHelper.logWarning(
						"Для OneOptionDescriptor не указан Layout", new Exception("-"));
			}
			
			option.view = convertedView;
		}
		
		convertedView = option.view;
		
		if (option.labelView != null)
		{
			TextView label = (TextView) option.labelView;
			label.setText(option.getText());
		}
		
		if (option.valueView != null)
		{
			TextView value = (TextView) option.valueView;
			// getSummary decides what is shown: for example, *** for a TextOption in password
			// mode, or the label of the stored choice for a ChoiceOption.
			value.setText(option.getSummary());
		}
		
		switch (option.getType())
		{
		case 3:
			CheckBoxOption checkBoxOption = (CheckBoxOption) option;
			if (checkBoxOption.checkBox != null)
				checkBoxOption.checkBox.setChecked(checkBoxOption.isChecked());
			break;
		}

		return convertedView;
	}
}
