package ru.calbeto.app.controller;

import java.util.Vector;

import ru.calbeto.app.commands.Command;
import ru.calbeto.app.commands.CommandHandler;
import ru.calbeto.app.commands.CommandMenuType;
import ru.calbeto.taxi.driver.app.views.ItemSelectListener;

/**
 * Список.
 */
public class ListState extends ScreenState {

    public CommandHandler dataSource;
    int selectedIndex = -1;
    Vector items;
    ItemSelectListener panel;
    boolean expanded;
    CommandMenuType listener;

    /**
     * Конструктор создаёт описание списка.
     *
     * @param caption название списка
     * @param items пункты списка
     * @param panelListener обработчик списка
     * @param expanded не используется, состояние всегда свёрнуто
     * @param listener обработчик команд
     */
    public ListState(String caption, Vector items, ItemSelectListener panelListener, boolean expanded, CommandMenuType listener) {
        // Type code 7 is what getType returns.
        super(caption, 7);
        this.items = items;
        this.panel = panelListener;
        this.expanded = false;
        this.listener = listener;
    }

    /**
     * Конвертация данных для списка выбора; пропускаются пункты с нулевым кодом.
     * @param items список выбора
     * @return список пунктов
     */
    public static final Vector convertItems(Vector items) {
        // Always returns a new vector; null input gives an empty one. Elements must be ItemInfo.
        // Example: codes 3, 0, 5 give two commands, for 3 and 5, each with 0 as second argument.
        Vector v = new Vector();
        if (items != null) {
            ItemInfo item;
            for (Object object : items) {
                item = (ItemInfo) object;
                if (item.code != 0) {
                    v.add(new Command(item.code, 0, item.label));
                }
            }
        }
        return v;
    }

    @Override
    public final boolean isSelectable() {
        return true;
    }

}
