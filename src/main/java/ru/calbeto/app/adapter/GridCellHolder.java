package ru.calbeto.app.adapter;

import android.widget.TextView;

/**
 * Views of one grid cell, kept in the row's tag so that recycled rows skip the lookups.
 */
final class GridCellHolder
{
	public TextView mainText;
	public TextView commonText;
}
