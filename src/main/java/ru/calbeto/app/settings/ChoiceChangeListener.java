/*
 * Notified by ChoiceOption when its choice list closes, so a caller can react to a new selection.
 */
package ru.calbeto.app.settings;

public interface ChoiceChangeListener
{
	public void onChanged();
}
