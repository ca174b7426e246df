/*
 * Holds the label of one standard-message row, kept in the row view's tag.
 */
package ru.calbeto.taxi.driver.app;

import android.widget.TextView;

final class MessageViewHolder
{
  public TextView label;
  
  MessageViewHolder(StandardMessagesAdapter adapter) {}
}
