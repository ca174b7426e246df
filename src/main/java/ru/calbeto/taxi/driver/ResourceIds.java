/*
 * Exposes six fixed integer constants through one public static array.
 */
package ru.calbeto.taxi.driver;

public final class ResourceIds
{
	public static final int[] resourceIds =
			{
					2130771968,
					2130771969,
					2130771970,
					2130771971,
					2130771972,
					2130771973
			};
}
