/*
 * Single-method contract for anything that reports a count as an int.
 */
package ru.calbeto.app;

public interface IntProvider {
	int getCount();
}
