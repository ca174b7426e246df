/*
 * Command entry; ListState.convertItems keeps those with nonzero codes.
 */
package ru.calbeto.app.controller;

public final class ItemInfo {
    public int code;
    public int flags;
    public String label;
}
