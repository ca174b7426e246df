package ru.calbeto.taxi.driver.app.order;

/**
 * Three settings fixed at construction, read directly within the package. The parameters' button
 * rules (field 8) also carry the button code they apply to.
 */
public final class Flags {

    public Flags(boolean yes, boolean no, byte m) {
        enabled = yes;
        locked = no;
        mode = m;
    }

    public Flags(byte c, boolean yes, boolean no, byte m) {
        this(yes, no, m);
        code = c;
    }

    byte code;
    boolean enabled;
    boolean locked;
    byte mode;
}
