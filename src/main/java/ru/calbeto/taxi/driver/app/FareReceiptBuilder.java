/*
 * Builds the lines of a fare receipt as a Vector of ReceiptLine, in the order the add methods are
 * called, for a TimedRequest of type RECEIPT_SCREEN. Most amount lines go through addLine, which
 * writes the label, a space, the amount cut to an int and then resource string 60. Free text goes
 * through addText. The headerAdded flag lets the string-69 total line appear at most once,
 * whichever of addCountLine, addStatusLines or addConditionalLines reaches it first. The fare and
 * tariff methods add either a fixed-price line or per-component blocks, each an amount line
 * followed by a bracketed formula line.
 */
package ru.calbeto.taxi.driver.app;

import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.app.controller.TimedRequest;
import ru.calbeto.support.misc.TextFormat;
import ru.calbeto.taxi.driver.app.order.FareStep;
import ru.calbeto.taxi.driver.app.order.MeterTariff;
import ru.calbeto.taxi.driver.app.states.OrderStates;
import ru.calbeto.taxi.driver.resource.ResourceStore;

public final class FareReceiptBuilder extends TimedRequest
{
   /**
    * Receipt output; it starts empty and the add methods only append to it.
    */
   Vector lines;
   /**
    * Shared by the three header methods so the string-69 total line is written once per builder.
    */
   private boolean headerAdded = false;

   public FareReceiptBuilder(Vector vector, Vector extras, Hashtable params)
   {
       super(-1, (byte)0, 0, "", null, "", null, vector, 0, null, false);
       type = OrderStates.RECEIPT_SCREEN;
       lines = new Vector();
   }

   /**
    * Example: label "X" and amount 150 give "X 150" followed directly by string 60. The amount is
    * already an int here, so callers' doubles have been cut toward zero before this call.
    */
   private void addLine(String label, int amount)
   {
       lines.add(new ReceiptLine(this, (new StringBuilder(String.valueOf(label))).append(" ").
               append(amount).append(ResourceStore.getString((short)60)).toString()));
   }

   /**
    * Adds the header only if no earlier call added it; otherwise the value is ignored. intValue
    * truncates, so 149.9 prints as 149.
    */
   public final void addCountLine(Double value)
   {
       if(!headerAdded)
       {
           headerAdded = true;
           String label = ResourceStore.getString((short)69);
           int amount = value.intValue();
           addLine(label, amount);
       }
   }

   public final void addFareLines(Double startPrice, Double fare, Double minimumFare, Double waitingCost, Double waitMinutes, FareStep firstStep, Double waitCharge, Double waitLimitMinutes, FareStep secondStep, Double fixedPrice)
   {
       // If fare and minimumFare are about equal and startPrice is nonzero, only the single
       // fixedPrice line is added.
       // Otherwise each detail block is skipped when its amount is about zero.
       if(BinaryUtils.approxEquals(fare.doubleValue(), minimumFare.doubleValue()) && !BinaryUtils.approxEquals(startPrice.doubleValue(), 0.0D))
       {
           // Example: fare 300, minimumFare 300 and startPrice 100 take this branch. The receipt
           // then shows only the string-73 line, and it prints fixedPrice, not fare.
           String label = ResourceStore.getString((short)73);
           double amount = fixedPrice.doubleValue();
           addLine(label, (int)amount);
       } else
       {
           if(!BinaryUtils.approxEquals(waitingCost.doubleValue(), 0.0D))
           {
               String label = ResourceStore.getString((short)74);
               double amount = waitingCost.doubleValue();
               addLine(label, (int)amount);
               // The formula line follows its amount line. For waitMinutes 9.7 it reads "(9",
               // string 80, " * ", firstStep's per-unit value as returned, string 60 and ")".
               addText((new StringBuilder("(")).append((int)waitMinutes.doubleValue()).append(ResourceStore.getString((short)80)).append(" * ").append(firstStep.getPerUnit()).append(ResourceStore.getString((short)60)).append(")").toString());
           }
           if(!BinaryUtils.approxEquals(waitCharge.doubleValue(), 0.0D))
           {
               String label = ResourceStore.getString((short)75);
               double amount = waitCharge.doubleValue();
               addLine(label, (int)amount);
               // Unlike the first block, secondStep's per-unit value is cut to an int before
               // printing, and the minutes come from waitLimitMinutes.
               addText((new StringBuilder("(")).append((int)waitLimitMinutes.doubleValue()).append(ResourceStore.getString((short)80)).append(" * ").append((new Double(secondStep.getPerUnit())).intValue()).append(ResourceStore.getString((short)60)).append(")").toString());
           }
       }
   }

   /**
    * The label gets ": " here and another space in addLine. So "Tip" with 40.5 gives "Tip:  40"
    * followed by string 60.
    */
   public final void addLabeledLine(String label, Double value)
   {
       addLine((new StringBuilder(String.valueOf(label))).append(": ").toString(), value.intValue());
   }

   /**
    * With showTotals, the value and bonus lines come first. The header line uses total and is
    * skipped if any earlier call added it.
    */
   public final void addStatusLines(String text, boolean showTotals, Double value, Double bonus, Double total)
   {
       // Both lines print whenever showTotals is set, even if the header was already added. String
       // 79 labels value and string 71 labels bonus.
       if(showTotals)
       {
           String label = ResourceStore.getString((short)79);
           int amount = value.intValue();
           addLine(label, amount);
           String label1 = ResourceStore.getString((short)71);
           int amount1 = bonus.intValue();
           addLine(label1, amount1);
       }
       if(!headerAdded)
       {
           headerAdded = true;
           String label2 = ResourceStore.getString((short)69);
           int amount2 = total.intValue();
           addLine(label2, amount2);
       }
       // Non-empty text goes below the amounts as its own line.
       if(!TextFormat.isNullOrEmpty(text))
           addText(text);
   }

   /**
    * When detailed is true this works like addStatusLines but labels value with string 70 instead
    * of 79. When detailed is false only the header is written, as plain text built from value, not
    * total. For value 250.6 that is string 69, a space, 250 and string 60.
    */
   public final void addConditionalLines(boolean detailed, String text, boolean showTotals, Double value, Double bonus, Double total)
   {
       if(detailed)
       {
           if(showTotals)
           {
               String label = ResourceStore.getString((short)70);
               int amount = value.intValue();
               addLine(label, amount);
               String label1 = ResourceStore.getString((short)71);
               int amount1 = bonus.intValue();
               addLine(label1, amount1);
           }
           if(!headerAdded)
           {
               headerAdded = true;
               String label2 = ResourceStore.getString((short)69);
               int amount2 = total.intValue();
               addLine(label2, amount2);
           }
           if(!TextFormat.isNullOrEmpty(text))
               addText(text);
       } else
       if(!headerAdded)
       {
           // The flag is set in this plain-text form too, so no later call adds a second header.
           headerAdded = true;
           addText((new StringBuilder(String.valueOf(ResourceStore.getString((short)69)))).append(' ').append(value.intValue()).append(ResourceStore.getString((short)60)).toString());
       }
   }

   public final void addTariffLines(MeterTariff message, Double startPrice, Double subtotal,
                                    Double waitingCost, Double waitMinutes, FareStep step,
                                    Double billableDistance, Double distanceFare, Double roundedDistance,
                                    Double billableTime, Double timeFare, Double billableMinutes,
                                    Double idleTime, Double idleFare, Double idleMinutes, Double fare,
                                    Double fixedPrice)
   {
       // The string-72 heading is written before either branch, so it appears even when only the
       // fixed price follows.
       addText(ResourceStore.getString((short)72));
       // A single fixedPrice line is added only when subtotal and fare both about equal startPrice
       // and startPrice is nonzero.
       if(BinaryUtils.approxEquals(subtotal.doubleValue(), startPrice.doubleValue()) && !BinaryUtils.approxEquals(startPrice.doubleValue(), 0.0D) && BinaryUtils.approxEquals(fare.doubleValue(), startPrice.doubleValue()))
       {
           String label = ResourceStore.getString((short)73);
           int amount = fixedPrice.intValue();
           addLine(label, amount);
       } else
       {
           // Records whether any detail block was written, so the trailing blank separator line is
           // added only after real details.
           boolean hasDetails = false;
           if(!BinaryUtils.approxEquals(waitingCost.doubleValue(), 0.0D))
           {
               String label = ResourceStore.getString((short)74);
               double amount = waitingCost.doubleValue();
               addLine(label, (int)amount);
               addText((new StringBuilder("(")).append((int)waitMinutes.doubleValue()).append(ResourceStore.getString((short)80)).append(" * ").append(step.getPerUnit()).append(ResourceStore.getString((short)60)).append(")").toString());
               hasDetails = true;
           }
           // The test is on billableDistance, but the printed amount is distanceFare; a zero fare
           // with a nonzero distance still prints a line.
           if(!BinaryUtils.approxEquals(billableDistance.doubleValue(), 0.0D))
           {
               String label1 = ResourceStore.getString((short)77);
               double amount1 = distanceFare.doubleValue();
               addLine(label1, (int)amount1);
               // The freeKm prefix appears only when freeKm is positive, and the remainder is
               // clamped at 0. For example, freeKm 2 with roundedDistance 5 gives "(2", string 68, "+3 *
               // kmPrice/kmUnit)".
               addText((new StringBuilder("(")).append(message.freeKm <= 0 ? "" : (new StringBuilder(String.valueOf(message.freeKm))).append(ResourceStore.getString((short)68)).append("+").toString()).append(Math.max(0, (int)roundedDistance.doubleValue() - message.freeKm)).append(" * ").append(message.kmPrice).append("/").append(message.kmUnit).append(")").toString());
               hasDetails = true;
           }
           if(!BinaryUtils.approxEquals(billableTime.doubleValue(), 0.0D))
           {
               String label2 = ResourceStore.getString((short)78);
               double amount2 = timeFare.doubleValue();
               addLine(label2, (int)amount2);
               // Same pattern with freeMinutes. For example, freeMinutes 3 with billableMinutes 1 gives "(3", string
               // 80, "+0 * minutePrice/minuteUnit)".
               addText((new StringBuilder("(")).append(message.freeMinutes <= 0 ? "" : (new StringBuilder(String.valueOf(message.freeMinutes))).append(ResourceStore.getString((short)80)).append("+").toString()).append(Math.max(0, (int)billableMinutes.doubleValue() - message.freeMinutes)).append(" * ").append(message.minutePrice).append("/").append(message.minuteUnit).append(")").toString());
               hasDetails = true;
           }
           // Idle minutes come straight from idleMinutes.intValue with no free allowance, and are
           // priced with message.idlePrice and string 60.
           if(!BinaryUtils.approxEquals(idleTime.doubleValue(), 0.0D))
           {
               String label3 = ResourceStore.getString((short)75);
               double amount3 = idleFare.doubleValue();
               addLine(label3, (int)amount3);
               addText((new StringBuilder("(")).append(idleMinutes.intValue()).append(ResourceStore.getString((short)80)).append(" * ").append(message.idlePrice).append(ResourceStore.getString((short)60)).append(")").toString());
               hasDetails = true;
           }
           if(hasDetails)
               addText(" ");
       }
   }

   public final void addText(String text)
   {
       // Text is stored as given, with no label or amount formatting; an empty string still adds a
       // line.
       lines.add(new ReceiptLine(this, text, 0));
   }

   public final void addStarredLine(String label, Double value)
   {
       // Gives "(*)label: ", a space, the truncated value and string 60. For example, "Fee" with
       // 75.9 gives "(*)Fee:  75" followed by string 60.
       addLine((new StringBuilder("(*)")).append(label).append(": ").toString(), value.intValue());
   }

   /**
    * Adds string 70 alone as a line when show is true; otherwise nothing is added.
    */
   public final void addTitleIf(boolean show)
   {
       if(show)
           lines.add(new ReceiptLine(this, ResourceStore.getString((short)70)));
   }

   /**
    * Uses the same format as addStarredLine and addStarredItem; the three differ only in name.
    */
   public final void addStarredTotal(String label, Double value)
   {
       addLine((new StringBuilder("(*)")).append(label).append(": ").toString(), value.intValue());
   }

   public final void addStarredItem(String label, Double value)
   {
       addLine((new StringBuilder("(*)")).append(label).append(": ").toString(), value.intValue());
   }
}
