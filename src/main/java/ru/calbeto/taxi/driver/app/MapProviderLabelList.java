/*
 * Four display labels for map providers, in the same order as the codes of MapProviderList.
 */
package ru.calbeto.taxi.driver.app;

import java.util.Vector;

final class MapProviderLabelList extends Vector
{
    MapProviderLabelList( TaxiDriverApplication application )
    {
        super();
        add("По-умолчанию (Яндекс.Навигатор, Яндекс.Карты, Прогород)");
        add("Яндекс.Карты");
        add("Яндекс.Навигатор");
        add("Прогород");
    }
}
