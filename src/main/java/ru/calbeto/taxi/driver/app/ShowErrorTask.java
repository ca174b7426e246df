/*
 * Action that replaces the whole message list of a StandardMessagesScreen with one item holding
 * the given error text. It is used when the standard messages could not be received from the
 * server.
 */
package ru.calbeto.taxi.driver.app;

import ru.calbeto.app.Action;
import ru.calbeto.support.CameraHelper;

final class ShowErrorTask
  extends Action
{
  private StandardMessagesScreen screen;
  private final String message;
  
  ShowErrorTask(StandardMessagesScreen screen, String message)
  {
    this.screen = screen;
    this.message = message;
  }
  
  @Override
  public final void perform()
  {
    try
    {
      // A null message gives a single null item, which the adapter shows as the placeholder.
      this.screen.messagesAdapter.setItems(new SingleItemVector(this, this.message));
    }
    catch (Exception exception)
    {
      // A failure inside setItems is reported instead of thrown out of perform().
      CameraHelper.reportError("Ошибка при показе ошибки получения стандартных сообщений с сервера", exception);
    }
  }
}
