/*
 * Supplies one view per Command, building it on first request and then storing it on the command
 * itself. Because of this, convertView is never used and each command keeps its own view. Commands
 * whose code the application does not allow all share one empty ViewStub. Row height is either
 * wrapped or, with fillHeight, an equal share of the parent's height, fixed at the first
 * inflation.
 */
package ru.calbeto.app.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.commands.Command;
import ru.calbeto.app.commands.CommandMenuType;
import ru.calbeto.support.misc.TextSizer;

public final class ListItemAdapter 
	extends ArrayAdapter
{
	private Activity activity;
	private Vector items;
	private int layoutRes;
	private int textId;
	private boolean fillHeight;
	private CommandMenuType iconSource;
	private int imageId;
	private AbsListView.LayoutParams itemParams;
	/**
	 * One ViewStub shared by every disallowed command, created together with the activity.
	 */
	private View placeholder;
	
	public ListItemAdapter(	Activity activity, 
			int layoutResource, 
			int imageViewResourceId,
			int textViewResourceId, 
			Vector items,
			boolean fillHeight,
			CommandMenuType iconSource)
	{
		super(activity, layoutResource, items);
		this.activity = activity;
		this.items = items;
		this.layoutRes = layoutResource;
		this.imageId = imageViewResourceId;
		this.textId = textViewResourceId;
		this.fillHeight = fillHeight;
		this.iconSource = iconSource;
		this.placeholder = new ViewStub(this.activity);
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) 
	{
		Command item = (Command) this.getItem(position);

		if (item.view == null)
		{
			if (BaseApplication.getInstance().isCodeAllowed(item.code) == false)
				item.view = this.placeholder;
			else
			{
				if (this.itemParams == null)
				{
					// Example: a 600 px tall parent with 4 items gives rows of 150 px. The params
					// are built only once, so later changes to the parent's height or the item
					// count do not resize rows.
					int height = ViewGroup.LayoutParams.WRAP_CONTENT;
					if (this.fillHeight)
						height = parent.getHeight() / this.items.size();
					
					this.itemParams = new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, height);
				}
				
				item.view = this.activity.getLayoutInflater().inflate(this.layoutRes, null, true);
				item.view.setLayoutParams(this.itemParams);

				//	иконка
				if (this.imageId != 0 && item.icon >= 0)
				{
					ImageView image = (ImageView) item.view.findViewById(this.imageId);
					int iconRes = 
						item.icon != 0 ? 
							item.icon : 
							this.iconSource == null ? 
								0 : 
								this.iconSource.getCommandIcon(item);
					image.setImageResource(iconRes);
				}
				
				//	текст
				if (this.textId != 0)
				{
					TextView txt = (TextView) item.view.findViewById(this.textId);
					TextSizer.applyTitleTextSize(txt);
					txt.setText(item.label);
				}
			}
		}
		
		return item.view;
	}
}
