package ru.calbeto.file;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts every entry that is not a directory, so listings leave out folders.
 */
final class NonDirectoryFilter implements FileFilter {

	@Override
	public final boolean accept(File file) {
		return !file.isDirectory();
	}
}
