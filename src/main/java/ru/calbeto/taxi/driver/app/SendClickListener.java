/*
 * Click listener for the send button. It calls StandardMessagesScreen.send() directly, with no
 * key-event filtering, because a click arrives once. Send failures go to CameraHelper.reportError.
 */
package ru.calbeto.taxi.driver.app;

import android.view.View;

import ru.calbeto.support.CameraHelper;

/**
 * Handler for the send button. A failure in send is reported rather than thrown out of the click.
 */
final class SendClickListener
  implements View.OnClickListener
{
  private StandardMessagesScreen screen;
  
  SendClickListener(StandardMessagesScreen screen)
  {
    this.screen = screen;
  }
  
  @Override
  public final void onClick(View view)
  {
    try
    {
      this.screen.send();
    }
    catch (Exception exception)
    {
      CameraHelper.reportError("Ошибка при отправке сообщения", exception);
    }
  }
}
