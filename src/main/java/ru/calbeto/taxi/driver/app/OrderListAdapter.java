/*
 * Order list adapter that fixes the order row and check row layouts and shows each row's counter
 * as a duration.
 */
package ru.calbeto.taxi.driver.app;

import android.app.Activity;

import java.util.List;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.adapter.CounterListAdapter;
import ru.calbeto.app.adapter.ItemViewHolder;
import ru.calbeto.app.data.Controller;
import ru.calbeto.app.controller.ListItem;
import ru.calbeto.support.misc.TextFormat;
import ru.calbeto.taxi.driver.R;

public final class OrderListAdapter extends CounterListAdapter {
	
	public OrderListAdapter(Activity activity,
			int itemLayoutResId, int itemImageResId,
			int itemTextResId, int itemTagResId, int itemCheckLayoutResId,
			int itemLabelTextResId, int itemLabelChekResId,
			List items, int itemImageHeight, Controller controller) {
		
		super(activity, R.layout.list_item_order, R.id.text_img, R.id.text_field,
				R.id.text_tag, R.layout.list_item_check, R.id.lich_text_field,
				R.id.lich_check_field, items, itemImageHeight, controller);
	}

	@Override
	protected final void setCounterText(int max, ItemViewHolder holder, ListItem item) {
		if(holder.timeText!=null){
			// The text is empty while alerts are on or when max is not 1; otherwise position 0
			// counts minutes, so 5 becomes 300000 ms before formatting. A holder without timeText
			// is left alone.
			holder.timeText.setText(((TaxiDriverApplication) BaseApplication.getInstance()).alertsOn||max!=1?"":TextFormat.formatDuration(item.getPosition(0)*60000, true));
		}
	}

}
