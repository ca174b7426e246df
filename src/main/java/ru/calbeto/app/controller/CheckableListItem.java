package ru.calbeto.app.controller;

/**
 * Запись списка с отметкой.
 */
public final class CheckableListItem  extends ListItem {

    /**
     * <code>true</code>, если запись отмечена, и
     * <code>false</code> в противном случае.
     */
    public boolean checked = false;

    /**
     * Конструктор устанавливает параметры записи.
     * @param key ключ записи
     * @param text текст записи
     * @param value начальное значение отметки
     */
    public CheckableListItem(String key, String text, boolean value) {
        // Uses the two-argument parent constructor, so group stays null; checked is public and may
        // change freely.
        super(key, text);
        this.checked = value;
    }
}
