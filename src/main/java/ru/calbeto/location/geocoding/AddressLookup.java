/*
 * Forward geocoding in three calls. The constructor stores the context, locale and address, and
 * prepare() builds the platform Geocoder and clears the previous result. execute() asks the
 * geocoder for one match and stores a fresh LookupResult, which getResult() then returns.
 * prepare() must run first: otherwise the call on the null geocoder throws inside the try, and the
 * result comes back failed. A new prepare() call drops the old result, so getResult() is null
 * again until the next execute().
 */
package ru.calbeto.location.geocoding;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.Locale;

/**
 * Прямое геокодирование: адрес -> координаты и почтовый индекс (через android.location.Geocoder).
 * execute() blocks on the platform geocoder, so it is run off the UI thread.
 */
public final class AddressLookup
{
	private Context context;
	private Locale locale;
	private String address;
	private Geocoder geocoder;
	private LookupResult result;

	/**
	 * @param locale  язык ответа; null - язык устройства
	 * @param address адрес для геокодирования
	 */
	public AddressLookup(Context context, Locale locale, String address)
	{
		this.context = context;
		this.locale = locale;
		this.address = address;
	}

	/**
	 * Создать геокодер
	 */
	public final void prepare()
	{
		this.geocoder = this.locale == null ? new Geocoder(this.context) : new Geocoder(this.context, this.locale);
		// Clearing here keeps getResult() from returning a lookup made with an earlier geocoder.
		this.result = null;
	}

	/**
	 * Запросить координаты адреса. Without a geocoder service, a network error or a match the
	 * result is marked failed.
	 */
	public final void execute()
	{
		// A new LookupResult starts with failed set to true. Any path that misses the success
		// branch leaves it failed without assigning it: no geocoder service, an empty list, or a
		// match without coordinates.
		LookupResult lookup = new LookupResult();
		try
		{
			// Only the first match is asked for. When Geocoder.isPresent() is false, the list is
			// null and no request is made.
			List addresses = Geocoder.isPresent() ? this.geocoder.getFromLocationName(this.address, 1) : null;
			if (addresses != null && addresses.size() > 0)
			{
				Address found = (Address)addresses.get(0);
				if (found.hasLatitude() && found.hasLongitude())
				{
					// The coordinates are stored as text through String.valueOf, so 55.75 becomes
					// "55.75".
					lookup.latitude = String.valueOf(found.getLatitude());
					lookup.longitude = String.valueOf(found.getLongitude());
					lookup.postalCode = found.getPostalCode();
					lookup.source = "geocoder";
					lookup.failed = false;
				}
			}
		}
		catch (Exception e)
		{
			lookup.failed = true;
		}
		// The result is stored on every path, including after an exception, so getResult() is
		// non-null after any execute().
		this.result = lookup;
	}

	/**
	 * @return результат последнего execute(), null до него
	 */
	public final LookupResult getResult()
	{
		return this.result;
	}
}
