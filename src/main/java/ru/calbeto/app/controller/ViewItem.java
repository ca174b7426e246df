/*
 * List item wrapping a TimeCounter. ItemListScreen.getItems adds one per source counter, and view
 * is left unset here.
 */
package ru.calbeto.app.controller;

import android.view.View;

import ru.calbeto.app.TimeCounter;

/**
 * Отображаемый в списке элемент.
 */
public final class ViewItem extends ListItem {

    public View view;
    private TimeCounter item;

    public ViewItem(TimeCounter item){
        this.item = item;
    }

    public final TimeCounter getItem() {
        return item;
    }
}
