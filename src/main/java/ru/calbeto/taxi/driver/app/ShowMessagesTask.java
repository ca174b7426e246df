/*
 * Action that loads messages received from the server into the adapter of StandardMessagesScreen,
 * which queues it through runOnScreen. Any exception is reported, not thrown.
 */
package ru.calbeto.taxi.driver.app;

import java.util.Vector;

import ru.calbeto.app.Action;
import ru.calbeto.support.CameraHelper;

final class ShowMessagesTask
  extends Action
{
  private StandardMessagesScreen screen;
  private final Vector messages;
  
  ShowMessagesTask(StandardMessagesScreen screen, Vector messages)
  {
    this.screen = screen;
    this.messages = messages;
  }
  
  @Override
  public final void perform()
  {
    try
    {
      // The screen's onShow creates messagesAdapter, so it is null before that.
      this.screen.messagesAdapter.setItems(this.messages);
    }
    catch (Exception exception)
    {
      CameraHelper.reportError("Ошибка при показе полученных с сервера сообщений", exception);
    }
  }
}
