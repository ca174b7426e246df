/*
 * Builds the two-item list for the final inspection screen: a ready message under "-" and a
 * preparing message under "1".
 */
package ru.calbeto.taxi.driver.app;

import java.util.Vector;

import ru.calbeto.app.controller.ListItem;

final class PhotoInstructionMessages extends Vector {
    PhotoInstructionMessages(PhotoInspectionManager photoInspectionManager) {
        add(new ListItem("-", "Спасибо. Фото готовы. Ожидайте разрешения выхода на линию."));
        add(new ListItem("1", "Подготовка фото к отправке..."));
    }
}
