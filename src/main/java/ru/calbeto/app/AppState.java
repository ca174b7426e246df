/*
 * Three states, declared as stopped, starting, started, so their ordinal order follows that
 * sequence.
 */
package ru.calbeto.app;

public enum AppState
{
	APP_STOPPED,
	APP_STARTING,
	APP_STARTED
}
