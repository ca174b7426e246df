/*
 * Wraps one code as an Integer in a Vector, built entirely by the constructor.
 */
package ru.calbeto.app.controller;

import java.util.Vector;

/**
 * Holds the single command code it is given; the owner is not kept.
 */
final class CommandListLoader extends Vector {
    CommandListLoader(CommandViewController owner, int code) {
        this.add(Integer.valueOf(code));
    }
}
