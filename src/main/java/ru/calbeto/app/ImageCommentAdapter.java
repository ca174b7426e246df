/*
 * Feeds a list with one row per photo-and-comment entry plus a final add button. Each element of
 * items is a map holding a Bitmap under "image" and a String under "comment". getView gives each
 * row's comment field and buttons the row position as their view id, which the listeners read back
 * to find their entry. selectedPosition names the entry the next photo replaces, with -1 meaning
 * none, and setPendingImage consumes it.
 */
package ru.calbeto.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.calbeto.support.CameraHelper;
import ru.calbeto.taxi.driver.R;

/**
 * Адаптер для компонента с изображением и коммэнтом.
 */
final class ImageCommentAdapter extends BaseAdapter {
	public int selectedPosition = -1;
	ActivityImageWithComments comments;
	ArrayList items = new ArrayList();
	private Activity activity;
	private LayoutInflater inflater;

	public ImageCommentAdapter(ActivityImageWithComments context, Activity activity)
	{
		this.comments = context;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.activity = activity;
	}

	final void showPhotoDialog() {
		try {
			activity.showDialog(1);
		}
		catch (Exception e)
		{
			CameraHelper.logWarning("Не удалось получить снимок", e);
		}
	}

	public final void setPendingImage(Bitmap image)
	{
	  // A picture that arrives with no valid selection, whether -1 or out of range, is ignored.
	  // Otherwise it replaces the entry's image and the selection is cleared.
	  if (this.selectedPosition>=0 && selectedPosition<this.items.size()) {
		  Map itemData = (Map) items.get(this.selectedPosition);
		  itemData.put("image", image);
		  this.selectedPosition = -1;
		  notifyDataSetChanged();
	  }
		
	}

	final void addItem(Bitmap image, String comment)
	{
		HashMap itemData = new HashMap();
		itemData.put("image", image);
		itemData.put("comment", comment);
		items.add(itemData);
				
		notifyDataSetChanged();
	}

	public final ArrayList getItems ()
	{
		return items;
	}


	@Override
	public final int getCount() {
		// There is one extra position for the add button: with 3 entries, positions 0 to 2 are
		// entries and 3 is the button.
		return items.size()+1;
	}

	@Override
	public final Object getItem(int position) {
		
		return position < items.size() ? items.get(position) : null;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final int getViewTypeCount() {
		// Two view types let the list recycle entry rows and the button separately, so convertView
		// always matches the type of the requested position.
		return 2;
	}

	@Override
	public final int getItemViewType(int position) {
		return position == items.size() ? 1 : 0;
	}
	


	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view;

		int itemType = getItemViewType(position);

		final Map itemData = itemType == 1 ? null : (Map) items.get(position);
		
		BinaryUtils holder;

		if (convertView == null)
		{
			switch (itemType)
			{
			case 0:
				view = inflater.inflate(R.layout.image_with_comment_item, null);
				holder = new BinaryUtils();
				holder.imageView = (ImageView) view.findViewById(R.id.id_iwc_image);
				holder.commentView = (TextView) view.findViewById(R.id.id_iwc_comment);
				
				holder.commentView.setOnFocusChangeListener(new CommentFocusListener(this, itemData));
				
				holder.removeButton = (Button) view.findViewById(R.id.id_iwc_btn_remove);
				holder.removeButton.setOnClickListener(
								new RemoveItemClickListener(this));
				
				holder.changeButton = (Button) view.findViewById(R.id.id_iwc_btn_change);
				holder.changeButton.setOnClickListener(
								new ChangeImageClickListener(this));
				break;
			case 1:
				view = new Button(activity);
				((Button) view).setText("Добавить");
				((Button) view).setOnClickListener(
						new AddItemClickListener(this));
				holder = null;				
				break;
			default:
				holder = null;
				view = convertView;
			}
			// The button row stores a null tag, which skips the binding step below.
			view.setTag(holder);
		}
		else
		{
			holder = (BinaryUtils) convertView.getTag();
			view = convertView;
		}
		if (holder != null)
		{
			holder.imageView.setImageBitmap((Bitmap) ((Map) items.get(position)).get("image"));
			holder.commentView.setText((String) ((Map) items.get(position)).get("comment"));
			// The ids are reset on every bind because recycled views move between positions, and
			// the listeners depend on them being current.
			holder.commentView.setId(position);
			holder.removeButton.setId(position);
			holder.changeButton.setId(position);
		}
		return view;
	}

}
