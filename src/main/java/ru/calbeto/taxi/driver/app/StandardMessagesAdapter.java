/*
 * Adapts a Vector of standard-message strings to a list view. setItems swaps in a new vector and
 * reloads the adapter's rows from it. getView draws each row from an inflated layout and reuses
 * recycled rows through a MessageViewHolder tag. When the current vector holds a single null item,
 * row 0 is instead a full-size text view with placeholder text. getView runs under a private lock,
 * reports errors and then returns the recycled view.
 */
package ru.calbeto.taxi.driver.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Vector;

import ru.calbeto.support.CameraHelper;
import ru.calbeto.support.misc.TextSizer;
import ru.calbeto.taxi.driver.resource.ResourceStore;

final class StandardMessagesAdapter
  extends ArrayAdapter
{
  private Activity activity;
  private int layoutId;
  private int textId;
  private TextView emptyView;
  private Vector items;
  private Object lock;
  
  public StandardMessagesAdapter(StandardMessagesScreen screen, Activity activity, int resource, Vector items, int layoutId, int textId)
  {
    // ArrayAdapter keeps this vector as its own backing list, so clear and add in setItems change
    // it. The items field only tracks the latest vector for the placeholder check.
    super(activity, resource, items);
    this.lock = new Object();
    this.items = items;
    this.activity = activity;
    this.layoutId = layoutId;
    this.textId = textId;
  }
  
  /**
   * No setup is needed here, because getView draws the placeholder whenever the list holds a
   * single null item.
   */
  public final void showPlaceholder() {}
  
  public final void setItems(Vector items)
  {
    // Clearing is skipped when the previous vector is null or empty.
    if ((this.items != null) && (this.items.size() > 0)) {
      clear();
    }
    this.items = items;
    if (this.items != null)
    {
      Iterator iterator = this.items.iterator();
      while (iterator.hasNext())
      {
        // A null entry passes the cast and is added as a null row.
        String str = (String)iterator.next();
        add(str);
      }
    }
    notifyDataSetChanged();
  }
  
  @Override
  public final View getView(int position, View convertView, ViewGroup parent)
  {
    View result;
    try
    {
      synchronized (this.lock)
      {
        // a single null item stands for the empty-list placeholder
        if ((position == 0) && (this.items != null) && (this.items.size() == 1) && (this.items.get(position) == null))
        {
          // The placeholder view is built once and reused on later calls.
          if (this.emptyView == null)
          {
            this.emptyView = new TextView(this.activity);
            // -1 is MATCH_PARENT, so the placeholder fills the list's width and height.
            this.emptyView.setLayoutParams(new AbsListView.LayoutParams(-1, -1));
            TextSizer.applyTitleTextSize(this.emptyView);
            this.emptyView.setText(ResourceStore.getString((short)290));
          }
          result = this.emptyView;
        }
        else
        {
          String str = (String)getItem(position);
          MessageViewHolder holder;
          // The placeholder view has no tag, so it is never reused as a message row.
          if ((convertView != null) && ((convertView.getTag() instanceof MessageViewHolder)))
          {
            holder = (MessageViewHolder)convertView.getTag();
            result = convertView;
          }
          else
          {
            convertView = this.activity.getLayoutInflater().inflate(this.layoutId, null, true);
            holder = new MessageViewHolder(this);
            holder.label = ((TextView)convertView.findViewById(this.textId));
            TextSizer.applyTitleTextSize(holder.label);
            convertView.setTag(holder);
            result = convertView;
          }
          holder.label.setText(str);
        }
      }
    }
    catch (Exception exception)
    {
      // On error the recycled view is returned, and it may be null.
      result = convertView;
      CameraHelper.reportError("Ошибка при получении представления для элемента списка стандартных сообщений", exception);
    }
    return result;
  }
}
