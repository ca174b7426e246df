package ru.calbeto.app;

import ru.calbeto.app.controller.ListItem;
import ru.calbeto.app.controller.NamedSpacerItem;

public final class NamedRangeRecordInfo  extends RangeRecordInfo {
	private String title;

	/**
	 * i becomes minValue, j maxValue, k level and s defaultValue, all passed on to
	 * NamedSpacerItem.
	 */
	public NamedRangeRecordInfo(int i, String n, int j, int k, String s) {
		super(i, j);
		this.title = n;
		this.level = k;
		this.defaultValue = s;
	}

	@Override
	public final ListItem toItem() {
		return new NamedSpacerItem(this.minValue, this.title, this.maxValue, this.level, this.defaultValue);
	}
}
