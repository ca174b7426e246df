package ru.calbeto.app;

/**
 * Base for a single operation run through perform(), with no arguments or result.
 */
public abstract class Action {
	public abstract void perform();
}
