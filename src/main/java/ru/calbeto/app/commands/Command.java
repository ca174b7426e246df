/*
 * A mutable holder filled by its constructor except for view, which stays null until a row view is
 * cached in it.
 */
package ru.calbeto.app.commands;

import android.view.View;

/**
 * A menu command: its code, icon resource and label. The row view is built once by
 * ListItemAdapter and cached in view.
 */
public final class Command {
    public int code;
    public int icon;
    public String label;
    public View view;

    public Command(int code, int icon, String label) {
        this.code = code;
        this.icon = icon;
        this.label = label;
    }
}
