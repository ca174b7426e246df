/*
 * Holds the figures for the fare screen in a TimedRequest of type FARE_SCREEN. Each setter stores
 * one group of values and raises the matching has-flag, so readers can tell which groups were
 * filled in.
 */
package ru.calbeto.taxi.driver.app;

import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.app.BuildFlags;
import ru.calbeto.app.controller.TimedRequest;
import ru.calbeto.taxi.driver.app.states.OrderStates;

public final class FareInfo extends TimedRequest
{
  Double baseFare;
  Double surcharge;
  Double distanceKm;
  Double timeMinutes;
  Double idleMinutes;
  String note;
  Double noteAmount;
  private Double fixedAmount;
  /**
   * Each has-flag starts false, and only the matching setter in this class sets it to true.
   */
  boolean hasSurcharge = false;
  boolean hasTaxometer = false;
  boolean hasNote = false;

  public FareInfo(Vector vector, Vector extras, Hashtable params)
  {
    super(-1, (byte)0, 0, "", null, "", null, vector, 0, extras, false);
    type = OrderStates.FARE_SCREEN;
  }

  public final void setFixedAmount(Double amount)
  {
    fixedAmount = amount;
  }

  public final void setSurcharge(Double base, Double amount)
  {
    hasSurcharge = true;
    baseFare = base;
    surcharge = amount;
  }

  public final void setTaxometer(Double distance, Double time, Double idle)
  {
    hasTaxometer = true;
    distanceKm = distance;
    timeMinutes = time;
    idleMinutes = idle;
  }

  public final void setNote(String text, Double amount)
  {
    hasNote = true;
    note = text;
    noteAmount = amount;
  }

  public final Double getFixedAmount()
  {
    // Falls back to BuildFlags.zeroValue when setFixedAmount was never called or was given null.
    return fixedAmount != null ? fixedAmount : BuildFlags.zeroValue;
  }
}
