/*
 * Four map provider codes matching MapProviderLabelList by index; index 0 is the default.
 */
package ru.calbeto.taxi.driver.app;

import java.util.Vector;

final class MapProviderList extends Vector
{
    MapProviderList( TaxiDriverApplication application )
    {
        super();
        add("default");
        add("ymap");
        add("ynavi");
        add("progorod");
    }
}
