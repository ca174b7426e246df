package ru.calbeto.app.listener;

/**
 * Receives the previous and the current value on each change.
 */
public interface PairListener
{
	public void onPairChanged(int previous, int current);
}
