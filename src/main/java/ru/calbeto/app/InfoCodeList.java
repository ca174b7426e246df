/*
 * A Vector prefilled at construction with its one code value.
 */
package ru.calbeto.app;

import java.util.Vector;

/**
 * A list holding the single Integer 7 and nothing else.
 */
final class InfoCodeList extends Vector
{
   InfoCodeList(ConnectionService manager)
   {
      this.add(Integer.valueOf(7));
   }
}
