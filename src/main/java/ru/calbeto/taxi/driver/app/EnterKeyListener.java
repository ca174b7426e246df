/*
 * Editor-action listener for the message field of StandardMessagesScreen. It calls send() once per
 * qualifying action and passes send failures to CameraHelper.reportError instead of letting them
 * escape the callback.
 */
package ru.calbeto.taxi.driver.app;

import android.view.KeyEvent;
import android.widget.TextView;

import ru.calbeto.support.CameraHelper;

/**
 * Sends the typed message on the keyboard's send action or Enter. A hardware Enter arrives twice,
 * as key down and key up; only the down (or an action without a key event) sends.
 */
final class EnterKeyListener
  implements TextView.OnEditorActionListener
{
  private StandardMessagesScreen screen;
  
  EnterKeyListener(StandardMessagesScreen screen)
  {
    this.screen = screen;
  }
  
  @Override
  public final boolean onEditorAction(TextView view, int actionId, KeyEvent event)
  {
    try
    {
      if ((event == null) || (event.getAction() == KeyEvent.ACTION_DOWN)) {
        this.screen.send();
      }
    }
    catch (Exception exception)
    {
      CameraHelper.reportError("Ошибка при отправке сообщения", exception);
    }
    // Returning true marks every action as handled, including the skipped key up, so the editor
    // does not also run its default action.
    return true;
  }
}
