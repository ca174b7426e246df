/*
 * An Action that captures a view and a text when created and applies them later, when the
 * navigator performs it; the text shown is the captured one, not a later value.
 */
package ru.calbeto.app.controller;

import android.widget.TextView;

import ru.calbeto.app.Action;

/**
 * Run by the navigator; hands the view and text to the owner's setViewText.
 */
final class TextUpdater extends Action {
    private CommandViewController owner;
    private TextView view;
    private String text;

    TextUpdater(CommandViewController owner, TextView view, String text) {
        this.owner = owner;
        this.view = view;
        this.text = text;
    }

    @Override
    public final void perform() {
        owner.setViewText(view, text);
    }
}
