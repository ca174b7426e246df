package ru.calbeto.taxi.driver.app.order;

/**
 * Three settings fixed at construction, read directly within the package.
 */
public final class Flags {

    public Flags(boolean yes, boolean no, byte m) {
        enabled = yes;
        locked = no;
        mode = m;
    }

    boolean enabled;
    boolean locked;
    byte mode;
}
