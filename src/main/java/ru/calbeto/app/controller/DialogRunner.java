/*
 * A Runnable whose run calls onReset on the controller given to its constructor, on whatever
 * thread runs it.
 */
package ru.calbeto.app.controller;

/**
 * Resets the owner's views while its command tables are still loading.
 */
final class DialogRunner implements Runnable {
    private CommandViewController owner;

    DialogRunner(CommandViewController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.onReset();
    }
}
