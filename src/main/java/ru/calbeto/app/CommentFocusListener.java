/*
 * Saves a row's comment text into its adapter entry when the comment field loses focus.
 */
package ru.calbeto.app;

import android.view.View;
import android.widget.EditText;

import java.util.Map;

final class CommentFocusListener implements View.OnFocusChangeListener
{
	private final Map itemData;
	private ImageCommentAdapter adapter;

	CommentFocusListener(ImageCommentAdapter adapter, Map itemData)
	{
		this.adapter = adapter;
		this.itemData = itemData;
	}

	public final void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus)
		{ 
			EditText editText = (EditText) v;
			int position = v.getId();
			// The field's id holds its row position. Positions beyond the current entries, such as
			// after a removal, are skipped.
			if (position<adapter.items.size())
			{
				BuildFlags.isEnabled();
				((Map) adapter.items.get(position)).put("comment", editText.getText().toString());
			}
		}
	}

}
