/*
 * Lists a temporary folder through FileUtils.listSortedFiles with File::isFile as the filter and
 * expects only the two files, A.ogg before b.ogg, with the folder old left out.
 */
package ru.calbeto.file;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sortedFilesAreTheOnesTheFilterTakes() throws Exception {
        folder.newFile("b.ogg");
        folder.newFile("A.ogg");
        folder.newFolder("old");
        Vector files = FileUtils.listSortedFiles(folder.getRoot().getPath(), false, File::isFile);
        // Compared as a List, so both the order and the File paths must match.
        assertEquals(List.of(new File(folder.getRoot(), "A.ogg"), new File(folder.getRoot(), "b.ogg")), files);
    }
}
