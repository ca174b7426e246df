/*
 * Callback run when a ButtonOption row is clicked in SettingsPage.
 */
package ru.calbeto.app.settings;

public interface ActionListener
{
	public void onAction();
}
