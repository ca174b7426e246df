/*
 * Binds ListItem rows into a grid or list and reuses inflated rows through a GridCellHolder kept
 * as the view tag. When a row is first inflated, it records the row's background and text colours
 * and applies text sizes read from application preferences. Those sizes are cached in fields, so
 * later inflations skip the lookup. Each call then sets the main and group texts and tints the row
 * from theme attributes by the item's level, or puts back the recorded colours.
 */
package ru.calbeto.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.calbeto.app.AppSettings;
import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.controller.ListItem;
import ru.calbeto.taxi.driver.R;

public final class GridAdapter 
	extends ArrayAdapter
{
	/**
	 * Same list handed to the superclass; getView reads each item from here by position.
	 */
	private List items;
	private Activity activity;
	
	private int layoutRes;
	/**
	 * An id of 0 leaves that text out of the row, and its holder field stays null.
	 */
	private int mainTextId;
	private int commonTextId;
	/**
	 * Text sizes in dip, cached after the first inflation; any value of 0 or less means the
	 * preference has not been read yet.
	 */
	private int mainTextSize = -1;
	private int commonTextSize = -1;
	
	public GridAdapter(Activity activity, 
			int layoutRes,
			int mainTextId, 
			int commonTextId, 
			List items)
	{
		super(activity, layoutRes, items);
		
		this.items = items;
		this.activity = activity;
		this.layoutRes = layoutRes;
		this.mainTextId = mainTextId;
		this.commonTextId = commonTextId;
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) 
	{
		ListItem listItem = (ListItem) this.items.get(position);
		View rowView = convertView;
		GridCellHolder grid = null;

		if (rowView != null)
			grid = (GridCellHolder) rowView.getTag();
		else
		{
			// Inflation happens only when no recycled view is offered, so the holder below is
			// built once per row view.
			rowView = this.activity.getLayoutInflater().inflate(this.layoutRes, null, true);
			grid = new GridCellHolder();
			// Kept so that rows with a level other than 1 or 2 can go back to the layout's own
			// background.
			grid.background = rowView.getBackground();
			
			if (this.mainTextId != 0)
			{
				grid.mainText = (TextView) rowView.findViewById(this.mainTextId);
				grid.mainColors = grid.mainText.getTextColors();
				
				if (this.mainTextSize <= 0)
				{
					AppSettings preferences = BaseApplication.getInstance().getPreferences();
					// The default of 3 becomes 3 << 3 = 24 dip, and each step of the stored number
					// adds 8 dip.
					this.mainTextSize = preferences.getIntFromString(92, 3);
					this.mainTextSize <<= 3;
				}
				grid.mainText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.mainTextSize);
			}
			
			if (this.commonTextId != 0)
			{
				grid.commonText = (TextView) rowView.findViewById(this.commonTextId);
				grid.commonColors = grid.commonText.getTextColors();
				
				if (this.commonTextSize <= 0)
				{
					AppSettings preferences = BaseApplication.getInstance().getPreferences();
					// The default of 2 becomes 2 << 3 = 16 dip.
					this.commonTextSize = preferences.getIntFromString(93, 2);
					this.commonTextSize <<= 3;
				}
				grid.commonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.commonTextSize);
			}
			
			rowView.setTag(grid);
		}

		if (grid.mainText != null)
			grid.mainText.setText(listItem.text);
		
		if (grid.commonText != null)
			grid.commonText.setText(listItem.getGroup());
		
		//	подсветка строки по уровню
		int level = listItem.getLevel();
		// Levels 1 and 2 set colors; any other level puts back the row's own colors, which a
		// recycled row may have lost to an earlier item.
		if ( level == 1 )
		{
			try
			{
				Context context = this.getContext();
				
				final int[] attrs = {
					R.attr.extra_color__green_background,
					R.attr.extra_color__green_main,
					R.attr.extra_color__green_extra
				};
				
				// The attributes resolve in the order listed, so indexes 0, 1 and 2 below are the
				// background, the main text and the group text.
				TypedArray theme = context.getTheme().obtainStyledAttributes(attrs);
				int back = theme.getResourceId(0, 0);
				rowView.setBackgroundColor(context.getResources().getColor(back));
				
				if (grid.mainText != null)
				{
					int main = theme.getResourceId(1, 0);
					grid.mainText.setTextColor(context.getResources().getColor(main));
				}
				
				if (grid.commonText != null)
				{
					int extra = theme.getResourceId(2, 0);
					grid.commonText.setTextColor(context.getResources().getColor(extra));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		if ( level == 2 )
		{
			Context context = this.getContext();
			
			final int[] attrs = {
				R.attr.extra_color__red_background,
				R.attr.extra_color__red_main,
				R.attr.extra_color__red_extra
			};
			
			TypedArray theme = context.getTheme().obtainStyledAttributes(attrs);
			int back = theme.getResourceId(0, 0);
			rowView.setBackgroundColor(context.getResources().getColor(back));
			
			if (grid.mainText != null)
			{
				int main = theme.getResourceId(1, 0);
				grid.mainText.setTextColor(context.getResources().getColor(main));
			}
			
			if (grid.commonText != null)
			{
				int extra = theme.getResourceId(2, 0);
				grid.commonText.setTextColor(context.getResources().getColor(extra));
			}
		}
		else
		{
			rowView.setBackgroundDrawable(grid.background);
			
			if (grid.mainText != null)
				grid.mainText.setTextColor(grid.mainColors);
			
			if (grid.commonText != null)
				grid.commonText.setTextColor(grid.commonColors);
		}

		return rowView;
	}
}
