package ru.calbeto.app.controller;

/**
 * Запись списка.
 */
public class ListItem {

    /**
     * Приоритет записи, по которому она упорядочивается в списке.
     */
    public int priority;

    /**
     * Текстовое представление записи.
     */
    public String text;

    /**
     * Уровень записи.
     */
    int level;

    /**
     * Позиция записи.
     */
    int position;

    /**
     * Ранг записи.
     */
    private int rank;

    /**
     * Ключ, по которому запись ищется в списке.
     */
    String key;

    /**
     * Stays null unless the no-argument or four-argument constructor sets it.
     */
    String group;

    /**
     * Широта.
     */
    double latitude;

    /**
     * Долгота.
     */
    double longitude;

    int code;

    /**
     * Starts key, text and group as empty strings; the public constructors leave group null.
     */
    protected ListItem() {
        group = "";
        text = "";
        key = "";
    }

    /**
     * Создаёт запись с ключом и текстом.
     * @param key ключ записи
     * @param text текстовое представление записи
     */
    public ListItem(String key, String text) {
        // key may be null; applyChanges uses e.code.equalsIgnoreCase, which treats a null key as
        // no match.
        this.key = key;
        this.text = text;
    }

    /**
         * Создаёт запись с заданной позицией.
         * @param key ключ записи
         * @param text текстовое представление записи
         * @param position позиция записи
         */
        public ListItem(String key, String text, int position) {
            this(key, text);
            this.position = position;
        }

    public ListItem(String key, String text, String group, int position) {
        this(key, text, position);
        this.group = group;
    }

    /**
     * Возвращает ключ для записи.
     * @return ключ
     */
    public final String getKey() {
        return key;
    }

    /**
     * Задаёт широту для записи.
     * @param value широта
     */
    public final void setLatitude(double value) {
        latitude = value;
    }

    /**
     * Устанавливает ранг для записи.
     * @param value ранг
     */
    public final void setRank(int value) {
        rank = value;
    }

    /**
     * Возвращает позицию записи; параметр не используется.
     */
    public final int getPosition(int position) {
        return this.position;
    }

    /**
     * Возвращает группу записи.
     * @return группа
     */
    public final String getGroup() {
        return group;
    }

    /**
     * Задаёт долготу для записи.
     * @param value долгота
     */
    public final void setLongitude(double value) {
        longitude = value;
    }

    /**
     * Возвращает ранг для записи.
     * @return ранг
     */
    public final int getRank() {
        return rank;
    }

    /**
     * Уменьшает позицию записи на единицу; параметр не используется.
     */
    public final void decrementPosition(int x) {
        // No lower bound: position 0 becomes -1.
        position--;
    }

    /**
     * Возвращает уровень записи.
     * @return уровень
     */
    public final int getLevel() {
        return level;
    }

    /**
     * Задаёт уровень записи.
     * @param val уровень записи
     */
    public final void setLevel(int val) {
        this.level = val;
    }

    /**
     * Возвращает строковое представление записи.
     * @return текстовое представление записи
     */
    @Override
    public String toString() {
        // A null text yields the string "null" rather than an exception.
        return String.format("%s", text);
    }

}
