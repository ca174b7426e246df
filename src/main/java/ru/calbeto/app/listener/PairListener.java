package ru.calbeto.app.listener;

/**
 * Receives an indicator's id and its new state on each report; id 1 is the connection, 2 the GPS.
 */
public interface PairListener
{
	public void onIndicatorChanged(int indicator, int state);
}
