/*
 * A Vector subclass that is filled once, in its constructor, with one code.
 */
package ru.calbeto.app;

import java.util.Vector;

/**
 * A list that always contains exactly one element, Integer 7.
 */
final class NoticeCodeList extends Vector
{
   NoticeCodeList(ConnectionService manager)
   {
      this.add(Integer.valueOf(7));
   }
}
