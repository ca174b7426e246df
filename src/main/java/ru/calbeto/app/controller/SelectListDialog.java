/*
 * Shows a titled single-choice list with positive and negative buttons, driven by a CallbackState
 * that supplies the items, the mode and an optional listener. The constructor seeds the selection
 * from mode. onShow binds the title, buttons and list by view id and creates a
 * CheckableListAdapter that shares the selectedPositions vector. The item callbacks replace that
 * selection and redraw the list. A listener that returns true from onStateChoice closes the dialog
 * at once; otherwise the two button listeners report the outcome.
 */
package ru.calbeto.app.controller;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import ru.calbeto.app.AppActivity;
import ru.calbeto.app.data.Controller;
import ru.calbeto.support.misc.TextSizer;
import ru.calbeto.taxi.driver.R;
import ru.calbeto.taxi.driver.resource.ResourceStore;

public final class SelectListDialog extends AppViewController implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
   /**
    * Package-private so CheckableListAdapter can read them; the only constructor replaces both
    * defaults.
    */
   int itemTextId = R.id.id_lirs_text;
   int itemCheckId = R.id.id_lirs_check;
   // индексы выбранных (помеченных галочкой) строк и номер выбранной строки в зависимости от режима компонента
   private Vector selectedPositions = new Vector();
   // идентификатор вью для отображения текста
   private int textId = R.id.id_sl_i_text;
   // идентификатор вью для отображения списка
   private int listId = R.id.id_sl_list;
   // идентификатор вью для отображения положительной кнопки
   private int positiveButtonId = R.id.id_sl_bottom_button_positive;
   // идентификатор вью для отображения отрицательной кнопки
   private int negativeButtonId = R.id.id_sl_bottom_button_negative;
   // идентификатор ресурса макета элемента списка
   private int itemLayoutId = R.layout.list_item_radio_selector;
   /**
    * Created in onShow; the item callbacks call notifyDataSetChanged on it, so they expect onShow
    * to have run first.
    */
   private CheckableListAdapter listAdapter;

   public SelectListDialog(AppActivity activity, Controller controller, ScreenStack stack, View view, CallbackState state, int textId, int listId, int positiveButtonId, int negativeButtonId, int itemLayoutId, int itemTextId, int itemCheckId) {
      super(activity, controller, stack, view, state);
      this.textId = textId;
      this.listId = listId;
      this.positiveButtonId = positiveButtonId;
      this.negativeButtonId = negativeButtonId;
      this.itemLayoutId = itemLayoutId;
      this.itemTextId = itemTextId;
      this.itemCheckId = itemCheckId;
      // A negative mode leaves nothing selected; for example, mode 3 starts with row 3 checked.
      if(((CallbackState)this.getState()).mode >= 0) {
         this.selectedPositions.add(Integer.valueOf(((CallbackState)this.getState()).mode));
      }

   }

   /**
    * Returns the live vector, not a copy, so PositiveClickListener sees the selection as it stands
    * at the time of the press.
    */
   final Vector getSelectedPositions() {
      return this.selectedPositions;
   }

   @Override
   public final void onShow() {
      super.onShow();
      // Each part is wired only when its id is non-zero and the view exists with the expected
      // type; a missing view is skipped without error.
      if(this.textId != 0) {
         TextView textView = (TextView)this.activity.findViewById(this.textId);
         if(textView != null) {
            TextSizer.applyMainTextSize(textView);
            textView.setText(this.getState().getTitle());
         }
      }

      if(this.positiveButtonId != 0) {
         View positiveView = this.activity.findViewById(this.positiveButtonId);
         if(positiveView != null && positiveView instanceof Button) {
            TextSizer.applyButtonTextSize((Button)positiveView);
            ((Button)positiveView).setText(ResourceStore.getString((short)193));
            positiveView.setOnClickListener(new PositiveClickListener(this));
         }
      }

      if(this.negativeButtonId != 0) {
         View negativeView = this.activity.findViewById(this.negativeButtonId);
         if(negativeView != null && negativeView instanceof Button) {
            TextSizer.applyButtonTextSize((Button)negativeView);
            ((Button)negativeView).setText(ResourceStore.getString((short)189));
            negativeView.setOnClickListener(new NegativeClickListener(this));
         }
      }

      if(this.listId != 0) {
         View listView = this.activity.findViewById(this.listId);
         if(listView != null && listView instanceof ListView) {
            // The adapter receives selectedPositions itself, so later changes to that vector show
            // up after a notify, without building a new adapter.
            this.listAdapter = new CheckableListAdapter(this, this.activity, this.itemLayoutId, ((CallbackState)this.getState()).items, this.selectedPositions, false);
            ((ListView)listView).setAdapter(this.listAdapter);
            ((ListView)listView).setOnItemSelectedListener(this);
            ((ListView)listView).setOnItemClickListener(this);
         }
      }

   }

   @Override
   public final void onItemClick(AdapterView parent, View view, int position, long id) {
      CallbackState state = (CallbackState)this.getState();
      // Clearing first keeps at most one row selected. For example, with row 3 checked, clicking
      // row 5 leaves only 5 and, when mode is not negative, also sets mode to 5.
      this.selectedPositions.clear();
      if(state.mode >= 0) {
         state.mode = position;
      }

      if(this.selectedPositions.indexOf(Integer.valueOf(position)) == -1) {
         this.selectedPositions.add(Integer.valueOf(position));
      }

      this.listAdapter.notifyDataSetChanged();
      StateListener listener = state.listener;
      // A true result from the listener removes the state from the navigator, which closes the
      // dialog right after the choice.
      if(listener != null && listener.onStateChoice(state, position)) {
         this.navigator.removeModel(state);
      }

   }

   @Override
   public final void onItemSelected(AdapterView parent, View view, int position, long id) {
      CallbackState state = (CallbackState)this.getState();
      // Works like a click, except that mode is left unchanged.
      this.selectedPositions.clear();
      if(this.selectedPositions.indexOf(Integer.valueOf(position)) == -1) {
         this.selectedPositions.add(Integer.valueOf(position));
      }

      this.listAdapter.notifyDataSetChanged();
      StateListener listener = state.listener;
      if(listener != null && listener.onStateChoice(state, position)) {
         this.navigator.removeModel(state);
      }

   }

   @Override
   public final void onNothingSelected(AdapterView parent) {
      this.selectedPositions.clear();
   }
}
