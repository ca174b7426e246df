package ru.calbeto.file;

import java.io.File;
import java.util.Comparator;

/**
 * Orders File objects by name, ignoring case; anything that is not a File throws
 * ClassCastException.
 */
final class FileNameComparator implements Comparator {

	@Override
	public final int compare(Object obj1, Object obj2) {
		File el1 = (File) obj1;
		File el2 = (File) obj2;
		return el1.getName().compareToIgnoreCase(el2.getName());
	}
}
