package ru.calbeto.app.controller;

/**
 * Пустое состояние.
 */
public final class PlaceholderState extends ScreenState {

    public PlaceholderState() {
        // Empty title; getType returns 777 for this state.
        super("", 777);
    }
}
