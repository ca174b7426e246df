/*
 * Renders each string of a list as a row with an optional text view and an optional check control
 * for SelectListDialog. A row view is inflated once and then reused through a CheckableViewHolder
 * kept in its tag. The view ids are read from the dialog's itemTextId and itemCheckId when the row
 * is inflated. A row is drawn checked when its position is in checkedPositions, which is the same
 * Vector the dialog changes, so the dialog calls notifyDataSetChanged after each change.
 */
package ru.calbeto.app.controller;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

import ru.calbeto.support.misc.TextSizer;

final class CheckableListAdapter extends ArrayAdapter {
   private Activity activity;
   private int layoutId;
   private List values;
   private Vector checkedPositions;
   private SelectListDialog dialog;

   public CheckableListAdapter(SelectListDialog dialog, Activity activity, int layoutId, List values, Vector checkedPositions, boolean multiple) {
      super(activity, layoutId, values);
      this.dialog = dialog;
      this.activity = activity;
      this.layoutId = layoutId;
      this.values = values;
      this.checkedPositions = checkedPositions;
   }

   @Override
   public final View getView(int position, View convertView, ViewGroup parent) {
      String value = (String)this.values.get(position);
      CheckableViewHolder holder;
      if(convertView == null) {
         convertView = this.activity.getLayoutInflater().inflate(this.layoutId, (ViewGroup)null, true);
         holder = new CheckableViewHolder(this);
         // An id of 0 skips the lookup, so the holder's field stays null and later binding skips
         // that part of the row.
         if(this.dialog.itemTextId != 0) {
            holder.text = (TextView)convertView.findViewById(this.dialog.itemTextId);
            if(holder.text != null) {
               TextSizer.applyTitleTextSize(holder.text);
            }
         }

         if(this.dialog.itemCheckId != 0) {
            holder.check = (CompoundButton)convertView.findViewById(this.dialog.itemCheckId);
         }

         convertView.setTag(holder);
      } else {
         holder = (CheckableViewHolder)convertView.getTag();
      }

      if(holder.text != null) {
         holder.text.setText(value);
      }

      if(holder.check != null) {
         holder.check.setChecked(this.checkedPositions.indexOf(Integer.valueOf(position)) >= 0);
      }

      return convertView;
   }
}
