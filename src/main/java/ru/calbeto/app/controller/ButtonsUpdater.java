/*
 * An Action holding its CommandViewController; performing it calls updateButtons and nothing else,
 * so it can be queued and run later.
 */
package ru.calbeto.app.controller;

import ru.calbeto.app.Action;

/**
 * Run by the navigator, on the screen's thread; updates the owner's buttons after a table reply,
 * which arrives on the packet thread.
 */
final class ButtonsUpdater extends Action {
    private CommandViewController owner;

    ButtonsUpdater(CommandViewController owner) {
        this.owner = owner;
    }

    @Override
    public final void perform() {
        owner.updateButtons();
    }
}
