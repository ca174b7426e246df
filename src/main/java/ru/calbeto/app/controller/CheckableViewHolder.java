/*
 * Caches a row's text and check views; either stays null when its id is 0.
 */
package ru.calbeto.app.controller;

import android.widget.CompoundButton;
import android.widget.TextView;

final class CheckableViewHolder {
   public TextView text;
   public CompoundButton check;

   CheckableViewHolder(CheckableListAdapter adapter) {
   }
}
