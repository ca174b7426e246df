package ru.calbeto.app.controller;

import ru.calbeto.app.data.Controller;

public final class ItemListStackEntry extends ScreenStack {

    private ItemListScreen screen;

    /**
     * Конструктор создает стек состояний.
     * @param navigator контроллер навигации
     * @param details корневое состояние
     * @param kind вид стека состояний
     */
    public ItemListStackEntry(Controller navigator, ScreenState details, int kind) {
        super(navigator);
        // details must be an ItemListScreen, else ClassCastException; null throws
        // NullPointerException two lines below.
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

    /**
     * Подключает корневой экран к контроллеру и обновляет состояния стека.
     */
    @Override
    public final void refreshAll(ScreenStack prev) {
        // The root is never in states, so it is attached here; super.refreshAll covers only pushed
        // states.
        screen.onAttach(navigator);
        super.refreshAll(prev);
    }
}
