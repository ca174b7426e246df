/*
 * Build-mode flags; isEnabled always returns false, so the mode is off.
 */
package ru.calbeto.app;

/**
 * Флаги режима компиляции
 */
public final class BuildFlags {
	private final static Integer hashCode = 0;
	public final static Double zeroValue = 0.;
	
	public final static boolean isEnabled() {
		return false;
	}
}
