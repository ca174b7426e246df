/*
 * Builds the one-item list for a capture step, keyed by the manager's current photo index and
 * showing the entry's caption.
 */
package ru.calbeto.taxi.driver.app;

import java.util.Vector;

import ru.calbeto.app.controller.ListItem;

final class PhotoStepMessages extends Vector {
    PhotoStepMessages(PhotoInspectionManager photoInspectionManager, FileEntry fileEntry) {
        add(new ListItem("" + photoInspectionManager.photoIndex, fileEntry.caption));
    }
}
