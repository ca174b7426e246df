/*
 * Vector holding the single Integer 7, used as a copied screen's actions.
 */
package ru.calbeto.app.controller;

import java.util.Vector;

final class TypeSeedList extends Vector {
   TypeSeedList(SortableItemList owner) {
      this.add(Integer.valueOf(7));
   }
}
