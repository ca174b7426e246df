/*
 * Screen state for one settings level. It shares its parent option's children vector, so a change
 * made through either one is seen by both.
 */
package ru.calbeto.app.settings;

import java.util.Vector;

import ru.calbeto.app.controller.ScreenState;

public final class SubmenuOption
	extends ScreenState
{
	Vector children = new Vector();
	/**
	 * Passed to BaseApplication.releaseItem when SettingsPage shows this state.
	 */
	Option parent;
	
	@Override
	public final boolean isSelectable()
	{
		return true;
	}
	
	public SubmenuOption(String text, Option item)
	{
		super(text, 8);
		
		this.parent = item;
		this.children = item.children;
	}

	@Override
	public final void refresh()
	{
		super.refresh();
	}
}
