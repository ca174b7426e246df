package ru.calbeto.app;

/**
 * Событие с параметром
 */
public final class ByteIntEntry extends ByteEntry
{
	/**
	 * Параметр события
	 */
	public int param;

	/**
	 * Создание параметризованного события
	 * @param value Код события
	 * @param param Параметр
	 */
	public ByteIntEntry(byte value, int param)
	{
		// In parse this is read from five bytes: the code, then a 4-byte int.
		super(value);
		this.param = param;
	}
}
