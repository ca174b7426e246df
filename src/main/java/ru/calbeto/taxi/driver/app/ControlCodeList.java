/*
 * Raw ArrayList filled once at construction with a fixed sequence of nineteen boxed values in
 * insertion order; the casts make each element a Byte rather than an Integer.
 */
package ru.calbeto.taxi.driver.app;

import java.util.ArrayList;

final class ControlCodeList extends ArrayList
{
    ControlCodeList()
    {
        add((byte)7);
        add((byte)10);
        add((byte)12);
        add((byte)32);
        add((byte)35);
        add((byte)36);
        add((byte)37);
        add((byte)4);
        add((byte)5);
        add((byte)39);
        add((byte)40);
        add((byte)41);
        add((byte)42);
        add((byte)43);
        add((byte)44);
        add((byte)45);
        add((byte)46);
        add((byte)47);
        add((byte)48);
   }
}
