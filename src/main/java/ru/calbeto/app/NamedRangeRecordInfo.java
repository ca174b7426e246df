/*
 * Range record that also carries a title, level and default value, and becomes a NamedSpacerItem
 * instead of its parent's SpacerItem.
 */
package ru.calbeto.app;

import ru.calbeto.app.controller.ListItem;
import ru.calbeto.app.controller.NamedSpacerItem;

public final class NamedRangeRecordInfo  extends RangeRecordInfo {
	private String title;

	/**
	 * All values are passed on to NamedSpacerItem.
	 */
	public NamedRangeRecordInfo(int minValue, String title, int maxValue, int level, String defaultValue) {
		super(minValue, maxValue);
		this.title = title;
		// These overwrite the zero level and empty default that the parent constructor set.
		this.level = level;
		this.defaultValue = defaultValue;
	}

	@Override
	public final ListItem toItem() {
		return new NamedSpacerItem(this.minValue, this.title, this.maxValue, this.level, this.defaultValue);
	}
}
