/*
 * A Vector whose constructor adds its single code, so it starts non-empty.
 */
package ru.calbeto.app;

import java.util.Vector;

/**
 * A list that always contains exactly one element, Integer 7.
 */
final class HintCodeList extends Vector
{
   HintCodeList(ConnectionService manager)
   {
      this.add(Integer.valueOf(7));
   }
}
