package ru.calbeto.app.adapter;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

/**
 * Views of one grid cell, kept in the row's tag so that recycled rows skip the lookups.
 */
final class GridCellHolder
{
	public TextView mainText;
	public TextView commonText;
	// The row's own colours, as first inflated.
	public Drawable background;
	public ColorStateList mainColors;
	public ColorStateList commonColors;
}
