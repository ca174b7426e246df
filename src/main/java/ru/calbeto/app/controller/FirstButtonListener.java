/*
 * A click listener that ignores which view was clicked and always calls the controller's
 * selectFirst.
 */
package ru.calbeto.app.controller;

import android.view.View;

/**
 * Runs the owner's first available option.
 */
final class FirstButtonListener implements View.OnClickListener {
    private CommandViewController owner;

    FirstButtonListener(CommandViewController owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        owner.selectFirst();
    }
}
