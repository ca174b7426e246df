/*
 * Holds one object given at construction and hands it back from getValue.
 */
package ru.calbeto.app;

public final class TimedValue
{
   Object value;

   public TimedValue(Object obj)
   {
      this.value = obj;
      System.currentTimeMillis();
   }

   public final Object getValue()
   {
      System.currentTimeMillis();
      return this.value;
   }
}
