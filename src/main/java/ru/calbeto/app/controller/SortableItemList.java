/*
 * Controls a list screen whose rows live in the model's items vector and are shown through an
 * ArrayAdapter supplied by the caller. On the first onShow it turns placeholder rows into record
 * and table requests. onRecordChanged and onTableChanged later add the arriving records as
 * ListItems, apply any per-key overrides and clear the pending entries. applyItemUpdates adds,
 * removes, renames and reorders rows from a batch of RecordInfo changes. The selected key feeds
 * the command dialogs, getSelectedKeys and selectCommand. The request's timeout timer is started
 * in the constructor and stopped on each state event.
 */
package ru.calbeto.app.controller;

import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import ru.calbeto.app.AppActivity;
import ru.calbeto.app.BuildFlags;
import ru.calbeto.app.RecordInfo;
import ru.calbeto.app.Refreshable;
import ru.calbeto.app.commands.CommandMenuType;
import ru.calbeto.app.data.Controller;
import ru.calbeto.app.data.Record;
import ru.calbeto.app.data.Table;
import ru.calbeto.app.data.TableCache;
import ru.calbeto.support.misc.TextFormat;
import ru.calbeto.taxi.driver.resource.ResourceStore;

public class SortableItemList extends CommandViewController implements ItemSource {
   /**
    * Lookups read positions from this adapter while changes go to items, so the adapter must show
    * items in the same order.
    */
   private ArrayAdapter adapter;
   /**
    * Copied from the request once in the constructor and returned by isExpanded.
    */
   private boolean expanded;
   private Vector items;
   /**
    * Set only from a matched row's key, so it is either empty or a key that existed when it was
    * chosen.
    */
   private String selectedValue = ""; // текущий элемент
   /**
    * Group names and numeric values registered in onShow for each record key; they are applied to
    * arriving records before those become rows.
    */
   private Hashtable stringOverrides;
   private Hashtable intOverrides;
   /**
    * Placeholder rows stored by record key, so an arriving record can take over their rank,
    * latitude and level.
    */
   private Hashtable pendingItems;

   public SortableItemList(AppActivity activity, Controller controller, ScreenStack stack, AdapterView view, TimedRequest request, CommandMenuType menuType, int mainViewId, int firstButtonId, int secondButtonId, int titleTextId, ArrayAdapter adapter) {
      super(activity, controller, stack, view, request, menuType, mainViewId, firstButtonId, secondButtonId, titleTextId);
      this.adapter = adapter;
      this.items = this.getModel().getItems();

      this.expanded = request.expanded;
      // A timeout of 0 or less starts no timer; onStateEvent stops the timer again.
      if(request.getTimeoutSeconds() > 0) {
         request.startTimer();
      }

      view.setOnItemClickListener(itemClickListener);
   }

   /**
    * Case-insensitive linear scan over the adapter's rows in which the first match wins. An empty
    * key, a null adapter or no match gives null.
    */
   private ListItem findItemByKey(String key) {
      if(!TextFormat.isNullOrEmpty(key) && this.adapter != null) {
         for(int i = 0; i < this.adapter.getCount(); ++i) {
            if(key.equalsIgnoreCase(((ListItem)this.adapter.getItem(i)).key)) {
               return (ListItem)this.adapter.getItem(i);
            }
         }
      }

      return null;
   }

   /**
    * selectedValue takes the matched row's own spelling of the key, and an unknown or empty key
    * keeps the previous selection. selectedKey gets the raw argument even when no row matches.
    */
   private void updateSelectedItem(String key) {
      if(!TextFormat.isNullOrEmpty(key) && this.findItemByKey(key) != null) {
         this.selectedValue = this.findItemByKey(key).key;
      }

      if(super.state instanceof ItemListScreen) {
         ((ItemListScreen)super.state).selectedKey = key;
      }

   }

   /**
    * Applies the updates in their given order and notifies the adapter only once, at the end.
    */
   public final void applyItemUpdates(Vector updates) {
      BuildFlags.isEnabled();
      Enumeration enumeration = updates.elements();

      while(enumeration.hasMoreElements()) {
         RecordInfo update = (RecordInfo)enumeration.nextElement();
         // 0 - добавление (с переносом существующего), 1 - удаление, 2 - изменение
         switch(update.kind) {
            case 0: {
               BuildFlags.isEnabled();
               int index = 0;
               // An existing row with the same key is removed first, so an add moves the row
               // instead of duplicating it. With priority -1 the new row inherits the old row's
               // priority.
               while(index < this.adapter.getCount()) {
                  if(!update.code.equalsIgnoreCase(((ListItem)this.adapter.getItem(index)).key)) {
                     ++index;
                     continue;
                  }

                  if(update.priority == -1) {
                     update.priority = ((ListItem)this.adapter.getItem(index)).priority;
                  }

                  this.items.remove((ListItem)this.adapter.getItem(index));
                  break;
               }

               // A priority that is still -1 here, whether it was given for a new key or inherited
               // as -1, appends the row.
               if(update.priority == -1) {
                  this.items.add(update.toItem());
                  continue;
               }

               // Priority 0 pushes every existing row down one priority and inserts the new row at
               // the top.
               if(update.priority == 0) {
                  for(int i = 0; i < this.adapter.getCount(); ++i) {
                     ++((ListItem)this.adapter.getItem(i)).priority;
                  }

                  this.items.insertElementAt(update.toItem(), 0);
                  continue;
               }

               // A position past the end appends without touching priorities. For example, with 5
               // rows and priority 7 the row becomes the sixth.
               if(update.priority >= this.adapter.getCount()) {
                  this.items.add(update.toItem());
                  continue;
               }

               // Rows from the target position onward shift down one priority. For example, with
               // priority 2 and 5 rows, rows 2 to 4 gain 1 and the new row lands at index 2.
               for(int i = update.priority; i < this.adapter.getCount(); ++i) {
                  ++((ListItem)this.adapter.getItem(i)).priority;
               }

               this.items.insertElementAt(update.toItem(), update.priority);
               continue;
            }
            case 1: {
               BuildFlags.isEnabled();
               // Removes only the first case-insensitive match; an unknown key changes nothing.
               for(int i = 0; i < this.adapter.getCount(); ++i) {
                  if(update.code.equalsIgnoreCase(((ListItem)this.adapter.getItem(i)).key)) {
                     this.items.remove((ListItem)this.adapter.getItem(i));
                     break;
                  }
               }

               continue;
            }
            case 2: {
               BuildFlags.isEnabled();
               for(int i = 0; i < this.adapter.getCount(); ++i) {
                  if(update.code.equalsIgnoreCase(((ListItem)this.adapter.getItem(i)).key)) {
                     ListItem item = (ListItem)this.adapter.getItem(i);
                     // The text is always replaced. The row moves only when it is given a priority
                     // other than -1 that differs from its current one.
                     item.text = update.name;
                     if(update.priority != -1 && item.priority != update.priority) {
                        this.items.remove((ListItem)this.adapter.getItem(i));

                        // The row is put back in front of the first remaining row whose priority
                        // is at least the new value, else at the end.
                        int j = 0;
                        // For example, take rows with priorities 0, 1, 2 and 3, and change the row
                        // at 1 to priority 3. After removal, the first remaining row with priority
                        // at least 3 is at index 2, so the row is inserted there.
                        for(; j < this.adapter.getCount(); ++j) {
                           if(((ListItem)this.adapter.getItem(j)).priority >= update.priority) {
                              this.items.insertElementAt(item, j);
                              break;
                           }
                        }

                        if(j == this.adapter.getCount()) {
                           this.items.add(item);
                        }
                     }

                     break;
                  }
               }

               continue;
            }
            default: {
               // An unknown kind only shows a message on the navigator's label, and the loop goes
               // on with the next update.
               this.navigator.setLabel(TextFormat.formatTemplate("Получен неподдерживаемый тип обновления настраиваемого списка: {0}", String.valueOf(update.kind)));
               BuildFlags.isEnabled();
               continue;
            }
         }
      }

      this.adapter.notifyDataSetChanged();
   }

   @Override
   public final void onStateEvent(Controller controller, ScreenState state) {
      BuildFlags.isEnabled();
      // The screen state is treated as the TimedRequest this controller was built with, so the
      // timer it started is stopped before the adapter refreshes.
      TimedRequest request = (TimedRequest)super.state;
      if(request.getTimeoutSeconds() > 0) {
         request.stopTimer();
      }

      if(this.adapter instanceof Refreshable) {
         ((Refreshable)this.adapter).refresh();
      }

      super.onStateEvent(controller, state);
   }

   @Override
   protected final boolean canShowCommands(CommandViewController other) {
      // Any checkable row enables the commands whatever the parent would answer; without one, the
      // parent decides.
      if(this.items != null && this.items.size() > 0) {
         for(int i = 0; i < this.items.size(); ++i) {
            if(this.items.elementAt(i) instanceof CheckableListItem) {
               return true;
            }
         }
      }

      return super.canShowCommands(other);
   }

   @Override
   protected final void onTableChanged(short tableId, Table table) {
      super.onTableChanged(tableId, table);
      // Only tables registered in onShow are handled here; other tables go to the parent alone.
      if(this.hasPending(tableId)) {
         Vector loaded = new Vector();
         Enumeration enumeration = table.records.elements();

         while(enumeration.hasMoreElements()) {
            Record record = (Record)enumeration.nextElement();
            Integer key;
            // Record keys are parsed as integers, with an empty key counting as 0, and a
            // non-numeric key makes Integer.valueOf throw NumberFormatException. Overrides are
            // then looked up by the number's text, so a key of 007 is found under 7.
            if(TextFormat.isNullOrEmpty(record.key)) {
               key = Integer.valueOf(0);
            } else {
               key = Integer.valueOf(record.key);
            }

            // The overrides are stored under text keys, as onShow registers them.
            if(this.intOverrides != null && this.intOverrides.containsKey(key.toString())) {
               record.extra = (Integer)this.intOverrides.get(key.toString());
            }

            if(this.stringOverrides != null && this.stringOverrides.containsKey(key.toString())) {
               record.state = (String)this.stringOverrides.get(key.toString());
            }

            // The record's text and value fill the row; the possibly overridden state becomes its
            // group and extra becomes its code.
            ListItem item = new ListItem(record.key, record.text, record.value);
            item.group = record.state;
            item.code = record.extra;
            loaded.add(item);
         }

         // The rows are added later by ItemListLoader through runOnScreen. An empty table adds
         // nothing, but its pending entry is still cleared.
         if(loaded.size() > 0) {
            this.navigator.runOnScreen(new ItemListLoader(this, this.adapter, this.items, loaded));
         }

         // Vector.indexOf uses equals, so a new Short with the same value finds the stored id.
         this.pendingTableIds.removeElementAt(this.pendingTableIds.indexOf(new Short(tableId)));
         this.clearLoadingIfIdle();
      }

   }

   @Override
   protected final void onRecordChanged(short tableId, Record record) {
      super.onRecordChanged(tableId, record);
      // Unlike in onTableChanged, overrides here are looked up by the raw record key, which is how
      // onShow stored them.
      if(this.hasPendingString(record.key)) {
         ListItem pending;
         if(this.pendingItems != null && this.pendingItems.containsKey(record.key)) {
            pending = (ListItem)this.pendingItems.get(record.key);
         } else {
            pending = null;
         }

         if(this.intOverrides != null && this.intOverrides.containsKey(record.key)) {
            record.extra = (Integer)this.intOverrides.get(record.key);
         }

         if(this.stringOverrides != null && this.stringOverrides.containsKey(record.key)) {
            record.state = (String)this.stringOverrides.get(record.key);
         }

         ListItem item = new ListItem(record.key, record.text, record.value);
         item.group = record.state;
         item.code = record.extra;
         // The placeholder's rank and latitude always carry over, and its level carries over only
         // when the model's levelLocked is false.
         if(pending != null) {
            item.setRank(pending.getRank());
            item.latitude = pending.latitude;
            if(!this.getModel().levelLocked) {
               item.level = pending.level;
            }
         }

         // The row is appended at the end, so record rows follow the order in which records
         // arrive, not the placeholder's former position.
         this.items.add(item);
         this.pendingRecordKeys.removeElementAt(this.pendingRecordKeys.indexOf(record.key));
         this.clearLoadingIfIdle();
      }

   }

   /**
    * Runs once per model, guarded by loaded. NamedSpacerItem placeholders become record requests
    * and SpacerItem placeholders become table requests; both are removed from the list until their
    * data arrives.
    */
   @Override
   public final void onShow() {
      super.onShow();
      if(!this.getModel().loaded) {
         List modelItems = this.getModel().getItems();
         if(modelItems != null) {
            // Iterating over a snapshot lets placeholders be removed from the live list inside the
            // loop.
            Object[] snapshot = modelItems.toArray();
            int length = snapshot.length;

            for(int i = 0; i < length; ++i) {
               ListItem item = (ListItem)snapshot[i];
               if(this.pendingItems == null) {
                  this.pendingItems = new Hashtable();
               }

               // NamedSpacerItem is tested first, so a row that is both types becomes a record
               // request.
               if(item instanceof NamedSpacerItem) {
                  modelItems.remove(item);
                  NamedSpacerItem option = (NamedSpacerItem)item;
                  String key = option.recordKey;
                  this.addPendingString((short)option.tableId, key);
                  this.pendingItems.put(key, item);
                  // Only a positive value and a non-empty group name are registered, and a later
                  // placeholder with the same key replaces the earlier override.
                  if(option.value > 0) {
                     if(this.intOverrides == null) {
                        this.intOverrides = new Hashtable();
                     }

                     if(this.intOverrides.containsKey(key)) {
                        this.intOverrides.remove(key);
                     }

                     this.intOverrides.put(key, Integer.valueOf(option.value));
                  }

                  if(!TextFormat.isNullOrEmpty(option.groupName)) {
                     if(this.stringOverrides == null) {
                        this.stringOverrides = new Hashtable();
                     }

                     if(this.stringOverrides.containsKey(key)) {
                        this.stringOverrides.remove(key);
                     }

                     this.stringOverrides.put(key, option.groupName);
                  }

                  // A null result from the fetch turns the loading state on; any other result
                  // leaves it as it was.
                  if(TableCache.fetchRecord(option.tableId, key, (byte)option.kind, this, true, this.navigator) == null) {
                     this.setLoading(true);
                  }
               } else if(item instanceof SpacerItem) {
                  modelItems.remove(item);
                  SpacerItem spacer = (SpacerItem)item;
                  // The spacer's width serves as the table id, both in the pending list and in the
                  // fetch.
                  this.addPending(new Short((short)spacer.width));
                  if(TableCache.fetchTable(spacer.width, spacer.height, this, true, this.navigator) == null) {
                     this.setLoading(true);
                  }
               }
            }
         }

         // loaded is set even when no placeholder was found, so a later onShow skips all of this.
         this.adapter.notifyDataSetChanged();
         this.getModel().loaded = true;
      }

   }

   @Override
   protected final Vector buildCommandList(String key) {
      Vector commands = super.buildCommandList(key);
      // Filtering applies only when the model is enabled and the key names a row with a position
      // above 0. Commands whose flags exceed that position are dropped; for example, position 2
      // keeps flags 1 and 2 and drops 3. The loop runs backwards so that a removal does not shift
      // entries still to be visited.
      if(commands != null && this.getModel().enabled) {
         ListItem item = this.findItemByKey(key);
         if(item != null) {
            int position = item.position;
            if(position > 0) {
               for(int i = commands.size() - 1; i >= 0; --i) {
                  if(((ItemInfo)commands.elementAt(i)).flags > position) {
                     commands.removeElementAt(i);
                  }
               }

               return commands;
            }
         }
      }

      return commands;
   }

   @Override
   public final void refresh() {
      BuildFlags.isEnabled();
      // onStateEvent is called with a null state, which stops the timer and refreshes the adapter
      // once more before the parent's refresh runs.
      if(this.adapter instanceof Refreshable) {
         ((Refreshable)this.adapter).refresh();
      }

      this.onStateEvent(this.navigator, (ScreenState)null);
      super.refresh();
   }

   @Override
   protected final void selectCommand(int commandId) {
      ItemListScreen screen;
      if(this.getModel() instanceof ItemListScreen) {
         screen = (ItemListScreen)this.getModel();
      } else {
         screen = null;
      }

      // When the selected key names a row and the command is the cancel command, a copy of the
      // screen holding only a copy of that row is pushed instead of the command being run.
      if(!TextFormat.isNullOrEmpty(this.selectedValue) && screen != null) {
         Iterator iterator = screen.getItems().iterator();
         ListItem found = null;

         while(iterator.hasNext()) {
            ListItem item = (ListItem)iterator.next();
            if(!TextFormat.isNullOrEmpty(item.key) && item.key.equalsIgnoreCase(this.selectedValue)) {
               found = item;
               break;
            }
         }

         if(found != null && this.cancelCommand != null && this.cancelCommand.code == commandId) {
            // The copy gets new actions from TypeSeedList, a title from the resource store, an
            // empty name and extraRequestId 0.
            ItemListScreen copy = screen.copy();
            copy.actions = new TypeSeedList(this);
            copy.setTitle(ResourceStore.getString((short)314));
            copy.name = "";
            copy.extraRequestId = 0;
            copy.items = new ItemCopyList(this, found);
            this.navigator.pushModel(copy, "Описание элемента списка");
            return;
         }
      }

      super.selectCommand(commandId);
   }

   @Override
   protected final void showCommandDialog(String key) {
      // The selection is updated first, so the parent dialog sees the new selectedKey.
      this.updateSelectedItem(key);
      super.showCommandDialog(key);
   }

   @Override
   protected final void onReset() {
      this.adapter.notifyDataSetInvalidated();
      super.onReset();
   }

   /**
    * An empty key keeps the current selection and only resets selectedKey.
    */
   @Override
   protected final void showCommandsDialog() {
      this.updateSelectedItem("");
      super.showCommandsDialog();
   }

   @Override
   public final boolean isExpanded() {
      return this.expanded;
   }

   @Override
   public final int getModelId() {
      return this.getModel().getId();
   }

   @Override
   public final List getSelectedKeys() {
      // Checked rows come first, in list order, followed by the selected key if it is set and not
      // already among them. For example, rows a and b checked with selection c give a, b, c, while
      // selection a gives a, b. The contains check is case-sensitive, unlike the lookups
      // elsewhere, and an empty result is returned as null.
      Vector keys = new Vector();
      if(this.items != null && this.items.size() > 0) {
         for(int i = 0; i < this.items.size(); ++i) {
            ListItem item = (ListItem)this.items.elementAt(i);
            if(item instanceof CheckableListItem && ((CheckableListItem)item).checked) {
               keys.add(item.key);
            }
         }
      }

      if(!TextFormat.isNullOrEmpty(this.selectedValue) && (keys.size() == 0 || !TextFormat.isNullOrEmpty(this.selectedValue) && !keys.contains(this.selectedValue))) {
         keys.addElement(this.selectedValue);
      }

      return (List)(keys.size() > 0?keys:null);
   }
}
