/*
 * A Vector subclass populated once in its constructor with a single boxed code.
 */
package ru.calbeto.app;

import java.util.Vector;

/**
 * A list that always contains exactly one element, Integer 7.
 */
final class UpdateCodeList extends Vector
{
   UpdateCodeList(ConnectionService manager)
   {
      this.add(Integer.valueOf(7));
   }
}
