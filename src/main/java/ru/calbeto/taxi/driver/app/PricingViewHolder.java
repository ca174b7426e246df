/*
 * Holds the label of one receipt row, kept in the row view's tag.
 */
package ru.calbeto.taxi.driver.app;

import android.widget.TextView;

final class PricingViewHolder
{
  public TextView label;
  
  PricingViewHolder(PricingAdapter adapter) {}
}
