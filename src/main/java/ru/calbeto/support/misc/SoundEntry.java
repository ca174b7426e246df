/*
 * Plain mutable holder pairing a resource id with a file path.
 */
package ru.calbeto.support.misc;

public final class SoundEntry {
	public int resId;
	public String path;
	
	public SoundEntry(int resId, String path) {
		this.resId = resId;
		this.path = path;
	}
}
