/*
 * Lists the lines of a fare receipt, one ReceiptLine per row, showing each line's text. A row view
 * is inflated once and then recycled, with its TextView cached in a PricingViewHolder stored as
 * the view's tag.
 */
package ru.calbeto.taxi.driver.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.calbeto.support.misc.TextSizer;

final class PricingAdapter
  extends ArrayAdapter
{
  private Activity activity;
  private int layoutId;
  private int textId;
  
  public PricingAdapter(PricingScreen screen, Activity activity, int layoutId, int textId, List list)
  {
    // The list given to the superclass supplies getItem and the row count.
    super(activity, layoutId, list);
    this.activity = activity;
    this.layoutId = layoutId;
    this.textId = textId;
  }
  
  @Override
  public final View getView(int position, View convertView, ViewGroup parent)
  {
    ReceiptLine line = (ReceiptLine)getItem(position);
    PricingViewHolder holder;
    if (convertView == null)
    {
      convertView = this.activity.getLayoutInflater().inflate(this.layoutId, null, true);
      holder = new PricingViewHolder(this);
      holder.label = ((TextView)convertView.findViewById(this.textId));
      TextSizer.applyTitleTextSize(holder.label);
      convertView.setTag(holder);
    }
    else
    {
      holder = (PricingViewHolder)convertView.getTag();
    }
    // The line's text goes through toString, so it must be non-null.
    holder.label.setText(line.text.toString());
    return convertView;
  }
}
