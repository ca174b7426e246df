/*
 * A ListItem that stands in for a record by holding its lookup data rather than display text.
 */
package ru.calbeto.app.controller;

/**
 * Placeholder for one dictionary record still to be fetched: SortableItemList swaps it for the
 * record of recordKey in table tableId. A positive value replaces the record's extra, and a
 * non-empty groupName replaces its state.
 */
public final class NamedSpacerItem extends ListItem {

    String recordKey;
    int tableId;
    int value;
    String groupName;
    int kind;

    /**
     * Empty key and text at position 0, like SpacerItem.
     */
    public NamedSpacerItem(int tableId, String recordKey, int kind, int value, String groupName) {
        super("", "", 0);
        this.tableId = tableId;
        this.recordKey = recordKey;
        this.kind = kind;
        this.value = value;
        this.groupName = groupName;
    }

    /**
     * Returns the key of the record this placeholder stands for.
     */
    public final String getSecondaryKey() {
        // ListScreenPacket.applyUpdate compares this case-insensitively with an update's key, so
        // an update addressed to the record reaches the placeholder, whose own key is empty.
        return recordKey;
    }
}
