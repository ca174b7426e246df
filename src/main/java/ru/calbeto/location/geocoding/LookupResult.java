/*
 * Plain holder filled by AddressLookup.execute(). The coordinates and postal code stay null
 * whenever failed is still true.
 */
package ru.calbeto.location.geocoding;

/**
 * Результат геокодирования адреса. Координаты в градусах, в виде текста.
 */
public final class LookupResult
{
	//true, если адрес не удалось определить
	public boolean failed = true;
	public String postalCode;
	//откуда получены координаты ("geocoder"; "ip" - только по IP-адресу)
	public String source;
	public String latitude;
	public String longitude;
}
