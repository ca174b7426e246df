/*
 * Record entry holding a checked flag; it becomes a CheckableListItem built from the inherited
 * code and name instead of the base ListItem.
 */
package ru.calbeto.app;

import ru.calbeto.app.controller.CheckableListItem;
import ru.calbeto.app.controller.ListItem;

public final class BoolRecordInfo extends RecordInfo {
	private boolean checked;

	public BoolRecordInfo(String tag, String title, boolean value) {
		super(tag, title, 0, 0, 0, "", 0);
		this.checked = value;
	}

	@Override
	public final ListItem toItem() {
		return new CheckableListItem(this.code, this.name, this.checked);
	}
}
