/*
 * Callback that receives the index of the selected item.
 */
package ru.calbeto.taxi.driver.app.views;

public interface ItemSelectListener {
    void onItemSelected(int index);
}
