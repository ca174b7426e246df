/*
 * One line of a FareReceiptBuilder receipt; the two-argument constructor delegates with flags 0.
 */
package ru.calbeto.taxi.driver.app;

public final class ReceiptLine
{
   public String text;
   public ReceiptLine(FareReceiptBuilder builder, String text_) {
       this(builder, text_, 0);
   }
   public ReceiptLine(FareReceiptBuilder builder, String text_, int flags)
   {
       text = text_;
   }
}
