/*
 * Puts a tapped standard message into the screen's message input, replacing any selected text and
 * leaving the cursor just after the inserted message. Any failure is reported through CameraHelper
 * instead of being thrown.
 */
package ru.calbeto.taxi.driver.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import ru.calbeto.support.CameraHelper;

final class MessageItemClickListener
  implements AdapterView.OnItemClickListener
{
  private StandardMessagesScreen screen;
  
  MessageItemClickListener(StandardMessagesScreen screen)
  {
    this.screen = screen;
  }
  
  @Override
  public final void onItemClick(AdapterView parent, View view, int position, long id)
  {
    try
    {
      StandardMessagesScreen screen = this.screen;
      String item = (String)screen.messagesAdapter.getItem(position);
      // The placeholder row holds a null item, so tapping it changes nothing.
      if (item != null)
      {
        EditText editText = (EditText)screen.messageInput;
        String str = String.valueOf(screen.messageInput.getText());
        // A selection made backwards has its start after its end.
        int selectionStart = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
        int selectionEnd = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
        String newText;
        // replace the current selection with the chosen message
        if ((selectionStart >= 0) && (selectionEnd >= 0))
        {
          // For example, text "hello world" with selection 6..11 and item "there" gives "hello
          // there", and the cursor lands at 5 + 6 = 11.
          newText = new StringBuilder(String.valueOf(str.substring(0, selectionStart))).append(item).append(str.substring(selectionEnd)).toString();
        }
        else
        {
          // A negative selection index means there is no cursor, so the whole text is replaced by
          // the item.
          selectionStart = 0;
          newText = item;
        }
        screen.messageInput.setText(newText);
        editText.setSelection(item.length() + selectionStart);
      }
    }
    catch (Exception exception)
    {
      CameraHelper.reportError("Ошибка при выборе стандартного сообщения", exception);
    }
  }
}
