/*
 * A list that starts with exactly one default record carrying the given photo caption.
 */
package ru.calbeto.taxi.driver.app;

import java.util.Vector;

final class DefaultItemList extends Vector
{
	DefaultItemList(PhotoInspectionManager owner,String default_photo_caption)
	{
		add(new ru.calbeto.app.RecordInfo("1", default_photo_caption, -1, (byte)2, 0, 0, "", 0));
	}
}
