/*
 * Mutable pair of two strings; the no-argument constructor starts both as empty strings.
 */
package ru.calbeto.support.model;

public final class StringPair {
	public String first;
	public String second;
	
	public StringPair() {
		this("", "");
	}
	
	public StringPair(String first, String second) {
		this.first = first;
		this.second = second;
	}
}
