/*
 * Callback that CallbackState.refresh runs, when one was given, before releasing the state.
 */
package ru.calbeto.app.controller;

public interface CloseListener {
    void onClose();
}
