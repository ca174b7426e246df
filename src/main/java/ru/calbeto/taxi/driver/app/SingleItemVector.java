/*
 * Vector that starts out holding just the one given string.
 */
package ru.calbeto.taxi.driver.app;

import java.util.Vector;

final class SingleItemVector
  extends Vector
{
  SingleItemVector(ShowErrorTask task, String item)
  {
    add(item);
  }
}
