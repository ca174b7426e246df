/*
 * Receives either the loaded list or an error text from StandardMessageRequest.
 */
package ru.calbeto.taxi.driver.app;

import java.util.Vector;

public interface ListCallback
{

  void onListLoaded(Vector list);

  void onError(String message);
}
