/*
 * Holds one mutable event code byte; ByteIntEntry adds an int parameter.
 */
package ru.calbeto.app;

public class ByteEntry
{
	public byte value;

	public ByteEntry(byte value)
	{
		this.value = value;
	}
}
