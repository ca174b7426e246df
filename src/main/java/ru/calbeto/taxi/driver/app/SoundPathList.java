/*
 * Fixed list of stored sound values, filled once in the constructor.
 */
package ru.calbeto.taxi.driver.app;

import java.util.Vector;

/**
 * Stored values by position, parallel to the labels of SoundNameList: "-1" for the unset entry 0,
 * then the built-in sound numbers "1" to "20" that SignalManager.getSoundResource maps to raw
 * resources.
 */
final class SoundPathList extends Vector
{
    SoundPathList( TaxiDriverApplication application )
    {
        super();
        // Keeping "-1" at position 0 makes every later position equal its stored number, so the
        // label at position 5 stores "5".
        add("-1"); //0
        // The list holds 21 entries in all.
        for (int i = 1; i <= 20; i++)
        {
            add(String.valueOf(i));
        }
    }
}
