package ru.calbeto.file;

import java.io.File;
import java.util.Comparator;

/**
 * Orders File objects by name case-insensitively, so "a.jpg" sorts before "B.jpg"; used when
 * sorting listings that return File objects.
 */
final class FileNameSortComparator implements Comparator {

  @Override
  public final int compare(Object obj1, Object obj2) {
    File el1 = (File)obj1;
    File el2 = (File)obj2;
    return el1.getName().compareToIgnoreCase(el2.getName());
  }
}
