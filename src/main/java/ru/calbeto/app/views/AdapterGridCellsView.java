/*
 * A GridView whose only addition is setColumnCount, a wrapper around setNumColumns; the (Context,
 * AttributeSet) constructor lets layout XML inflate it.
 */
package ru.calbeto.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid of cells for a table screen; the column count comes from the settings.
 */
public final class AdapterGridCellsView extends GridView
{
	public AdapterGridCellsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public final void setColumnCount(int count)
	{
		setNumColumns(count);
	}
}
