/*
 * A one-element code list, built complete by the constructor and holding no other state.
 */
package ru.calbeto.app;

import java.util.Vector;

/**
 * A list that always contains exactly one element, Integer 7.
 */
final class TitledCodeList extends Vector
{
   TitledCodeList(ConnectionService manager)
   {
      this.add(Integer.valueOf(7));
   }
}
