package ru.calbeto.app.controller;

import java.util.Vector;

/**
 * Состояние со списком записей и обработчиком выбора.
 */
public final class CallbackState extends ScreenState {

    public Object tag;

    Vector items;

    StateListener listener;

    int mode;

    private CloseListener closeListener;

    /**
     * @param text   заголовок
     * @param items    записи для представления
     * @param listener     обработчик нажатий на пункты
     * @param closeListener обработчик закрытия экрана
     * @param mode режим
     */
    public CallbackState(String text, Vector items, StateListener listener, CloseListener closeListener,  int mode) {
        // Type code 9 is what getType returns.
        super(text, 9);
        this.items = items;
        this.listener = listener;
        this.mode = mode;
        this.closeListener = closeListener;
    }

    @Override
    public final boolean isSelectable() {
        return true;
    }

    @Override
    public final void refresh() {
        // closeListener fires on every refresh call, before super.refresh, whose once-only guard
        // does not cover it.
        if (closeListener != null) {
            closeListener.onClose();
        }

        super.refresh();
    }

}
