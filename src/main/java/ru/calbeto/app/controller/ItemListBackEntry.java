package ru.calbeto.app.controller;

import ru.calbeto.app.data.Controller;

public final class ItemListBackEntry  extends ScreenStack {

    private ItemListScreen screen;

    /**
     * Конструктор создает стек состояний.
     * @param navigator контроллер навигации
     * @param details корневое состояние
     * @param kind вид стека состояний
     */
    public ItemListBackEntry(Controller navigator, ScreenState details, int kind) {
        super(navigator);
        // details must be an ItemListScreen. With no refreshAll override here, refreshAll does not
        // attach the root.
        screen = (ItemListScreen) details;
        this.kind = (byte) kind;
        screen.expanded = true;
    }

    /**
     * Возвращает корневое состояние.
     * @return корень стека
     */
    @Override
    public final ScreenState getRoot() {
        return screen;
    }
}
