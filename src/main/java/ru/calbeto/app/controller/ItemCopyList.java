/*
 * One-element vector holding a new ListItem built from a row's key, group and position.
 */
package ru.calbeto.app.controller;

import java.util.Vector;

final class ItemCopyList extends Vector {
   ItemCopyList(SortableItemList owner, ListItem source) {
      this.add(new ListItem(source.key, source.group, source.position));
   }
}
