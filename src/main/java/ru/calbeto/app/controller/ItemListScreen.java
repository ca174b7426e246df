package ru.calbeto.app.controller;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.app.BuildFlags;
import ru.calbeto.app.RecordInfo;
import ru.calbeto.app.TimeCounter;
import ru.calbeto.app.adapter.CounterListAdapter;

/**
 * Экран <i>списка записей</i>.
 */
public final  class ItemListScreen  extends TimedRequest {

    /**
     * Raw counters that getItems wraps as ViewItems once; copy passes this same vector to the new
     * screen.
     */
    Vector sourceItems;


    String selectedKey = "";


    /**
     * Set by the first getItems call so the wrapped counters are never appended twice.
     */
    private boolean sourceItemsWrapped = false;
    private CounterListAdapter adapter;


    public ItemListScreen(String title, String message, Vector menu, Vector items) {
        this(title, new DefaultItems(message), null, null, null, null);
    }

    public ItemListScreen(
                 String title,
                 Vector items,
                 Vector sourceItems,
                 Hashtable parameters,
                 Vector options,
                 Vector actions) {


        this(-1, (byte) 0, 0, title, items,
                sourceItems, "", null, options, 0,actions, false);
    }

    public ItemListScreen(int id, byte kind, int timeoutSeconds,
        String title, Vector items, Vector sourceItems, String name, Hashtable extras,
        Vector options,int limit, Vector actions, boolean hide) {

        super(id, (byte) 0, 0, title, items,
                name, extras, options, limit, actions, false);

        // Set after super, so this screen's type code 1 overrides any value stored during
        // superclass construction.
        this.type = 1;
        this.sourceItems = sourceItems;
    }

    public ItemListScreen(boolean closable, int id, String title, Vector items, Vector sourceItems,
            Vector options, int limit, Vector actions, Hashtable extras, String name, int timeoutSeconds,
            short mainRequestId, int mainRequestFlag, short extraRequestId, int extraRequestFlag, boolean enabled,
            boolean levelLocked, byte kind) {

        super(closable, id, title, items, options, limit, actions, extras, name, timeoutSeconds,
                mainRequestId, mainRequestFlag, extraRequestId, extraRequestFlag, enabled, levelLocked, kind);

        this.type = 1;
        this.sourceItems = sourceItems;
    }

    /**
     * Создаёт экран с одной текстовой записью.
     * @param title заголовок
     * @param text текст записи
     */
    public static ItemListScreen createTextScreen(String title, String text) {
        // A single ListItem with an empty key carries the text.
        return new ItemListScreen(0, (byte) 0, 0, title, new TextItems(text), null, "", null,
                new DefaultItems(), 0, null, false);
    }

    /**
     * Применяет изменения к списку: вид 0 - добавление или замена записи,
     * 1 - удаление, 2 - изменение текста и при необходимости перемещение.
     * @param changes список изменений
     */
    public final void applyChanges(Vector changes){
        BuildFlags.isEnabled();
        // Changes apply in vector order; keys match case-insensitively and only the first matching
        // record is touched.
        for (Enumeration changesEnum = changes.elements(); changesEnum.hasMoreElements();) {
            RecordInfo e = (RecordInfo) changesEnum.nextElement();
            if (e.kind == 0){
                BuildFlags.isEnabled();
                //Удаляем элемент, если есть такой в списке
                int i=0;
                for (; i < items.size(); i++) {
                    ListItem listItem = (ListItem) items.get(i);
                    if (e.code.equalsIgnoreCase(listItem.key)){
                        //Если не передали приоритет - используем старый
                        if (e.priority == -1){
                            e.priority =  listItem.priority;
                        }
                        items.remove(i);

                        break;
                    }
                }

                //Если задан приоритет - ищем место для вставки
                if (e.priority >= 0) {
                    // Priority -1 means keep the old priority; a new record without one is appended
                    // at the end. Example: priorities 1, 3, 5 and priority 4 insert before the 5.
                    for (i = 0; i < items.size() && ((ListItem) items.get(i)).priority < e.priority; i++) {
                    }
                }

                // A priority below -1 leaves i at the removed record's old index, or at
                // size when nothing matched.
                if (i < items.size() && e.priority != -1){
                    items.insertElementAt(e.toItem(), i);
                } else {
                    items.add(e.toItem());
                }

            } else if (e.kind == 1){
                BuildFlags.isEnabled();
                for (int i = 0; i < items.size(); i++) {
                    ListItem elementAt = (ListItem) items.get(i);
                    if(e.code.equalsIgnoreCase(elementAt.key)){
                        items.remove(i);

                        break;
                    }
                }
            } else if(e.kind == 2){
                BuildFlags.isEnabled();
                for (int i = 0; i < items.size(); i++) {
                    ListItem elementAt = (ListItem) items.get(i);
                    if(e.code.equalsIgnoreCase(elementAt.key)){
                        elementAt.text = e.name;
                        //При необходимости перемещаем
                        if (e.priority != -1 && elementAt.priority != e.priority){
                            items.removeElementAt(i);
                            int j = 0;
                            // The search runs after removal, so the record never compares with
                            // itself; it goes before the first priority >= its own, or at the end.
                            for (; j < items.size(); j++) {
                                if (((ListItem) items.get(j)).priority >= e.priority) {
                                    items.insertElementAt(elementAt, j);
                                    break;
                                }
                            }
                            if (j == items.size()) {
                                items.add(elementAt);
                            }
                        }

                        break;
                    }
                }
            } else {
                // Kinds other than 0, 1 and 2 change nothing.
                BuildFlags.isEnabled();
            }
        }
    }

    public final void setAdapter(CounterListAdapter adapter) {
        this.adapter = adapter;
    }

    public final CounterListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Returns the key last passed to the list's command dialog; it starts empty.
     */
    public final String getSelectedKey() {
        return selectedKey;
    }

    @Override
    public final synchronized  Vector getItems() {
        Vector items = super.getItems();
        if (!sourceItemsWrapped) {
            if (sourceItems != null && sourceItems.size() > 0) {
                for (Object item : sourceItems) {
                    items.add(new ViewItem((TimeCounter) item));
                }
            }
            // Set even when sourceItems is null or empty, so counters added to it later are never
            // wrapped.
            sourceItemsWrapped = true;
        }
        return items;
    }

    public final ItemListScreen copy() {
        // Passes the same items and sourceItems vectors, and sourceItemsWrapped with them, so
        // counters already wrapped into items are not wrapped again; the new screen starts with an
        // empty selectedKey.
        ItemListScreen copy = new ItemListScreen(closable, id, title, items,
        sourceItems, options, limit, actions, extras, name,
                timeoutSeconds, mainRequestId, mainRequestFlag,
                extraRequestId, extraRequestFlag, enabled, levelLocked, kind);
        copy.sourceItemsWrapped = sourceItemsWrapped;
        return copy;
    }
}
