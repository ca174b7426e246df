/*
 * Record for a numeric span from minValue to maxValue; it passes empty base fields and becomes a
 * SpacerItem holding both bounds.
 */
package ru.calbeto.app;

import ru.calbeto.app.controller.ListItem;
import ru.calbeto.app.controller.SpacerItem;

public class RangeRecordInfo extends RecordInfo {
	public int maxValue;
	public int minValue;

	public RangeRecordInfo(int from, int to) {
		super("", "", 0, 0, 0, "", 0);
		this.minValue = from;
		this.maxValue = to;
	}

	@Override
	public ListItem toItem() {
		return new SpacerItem(this.minValue, this.maxValue);
	}
}
