/*
 * Screen where a message is typed or picked from a list of standard messages and then sent to the
 * server as a StatusRequest. onShow finds each view by a fixed id, sets texts and listeners, and
 * builds the list. The StandardMessageRequest state fills the list through fetchList, which also
 * receives this screen as its ListCallback. onListLoaded and onError pass their results on through
 * runOnScreen tasks, and onPacket turns the send result into a notice. Both send and cancel end by
 * removing the state from the navigator.
 */
package ru.calbeto.taxi.driver.app;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import ru.calbeto.app.AppActivity;
import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.controller.AppViewController;
import ru.calbeto.app.controller.ScreenStack;
import ru.calbeto.app.data.Controller;
import ru.calbeto.connection.packet.Packet;
import ru.calbeto.connection.packet.PacketListener;
import ru.calbeto.support.misc.TextFormat;
import ru.calbeto.support.misc.TextSizer;
import ru.calbeto.taxi.driver.R;
import ru.calbeto.taxi.driver.packet.StatusRequest;
import ru.calbeto.taxi.driver.resource.ResourceStore;

public final class StandardMessagesScreen
  extends AppViewController
  implements PacketListener, ListCallback
{
  /**
   * Set in onShow and read by MessageItemClickListener to insert picked messages.
   */
  TextView messageInput;
  /**
   * Made in onShow and used by ShowMessagesTask and MessageItemClickListener, so it is null until
   * the screen is shown.
   */
  StandardMessagesAdapter messagesAdapter;
  private ListView listView;
  /**
   * A zero id skips that view's setup in onShow.
   */
  private int titleTextId = R.id.id_sm_i_text;
  private int messageInputId = R.id.id_sm_message;
  private int listId = R.id.id_sm_list;
  private int sendButtonId = R.id.id_sm_btn_send;
  private int cancelButtonId = R.id.id_sm_btn_cancel;
  private int itemLayoutId = R.layout.list_item_simple;
  private int textFieldId = R.id.id_lis_text_field;
  
  public StandardMessagesScreen(AppActivity activity, Controller controller, ScreenStack screenStack, View view, StandardMessageRequest request, int titleTextViewId,
      int messageInputViewId, int listViewId, int sendButtonViewId, int cancelButtonViewId, int itemLayoutId,
      int itemTextViewId)
  {
    // Only the request is kept, as the state, and the int view id parameters are not stored.
    super(activity, controller, screenStack, view, request);
  }
  
  @Override
  public final void onListLoaded(Vector messages)
  {
    // The vector reaches the adapter through a ShowMessagesTask run by the navigator, not directly
    // here.
    this.navigator.runOnScreen(new ShowMessagesTask(this, messages));
  }
  
  @Override
  public final void onPacket(Controller controller, Packet packet, boolean success)
  {
    // The success flag picks one of two notice strings.
    if (success) {
      this.navigator.showNotice(ResourceStore.getString((short)294));
    } else {
      this.navigator.showNotice(ResourceStore.getString((short)293));
    }
  }
  
  protected final void send()
  {
    String str = String.valueOf(this.messageInput.getText());
    // Empty input only shows a notice, and the screen stays open.
    if (TextFormat.isNullOrEmpty(str))
    {
      this.navigator.showNotice(ResourceStore.getString((short)309));
    }
    else
    {
      // This screen is the PacketListener, so onPacket reports the outcome.
      this.navigator.sendPacketNotifying(new StatusRequest(str), this);
      // The state is removed as soon as sendPacketNotifying returns, without waiting for onPacket.
      this.navigator.removeModel(getState());
    }
  }
  
  @Override
  public final void onError(String message)
  {
    this.navigator.runOnScreen(new ShowErrorTask(this, message));
  }
  
  @Override
  public final void onShow()
  {
    if (this.titleTextId != 0)
    {
      TextView titleView = (TextView)this.activity.findViewById(this.titleTextId);
      if (titleView != null)
      {
        TextSizer.applyMainTextSize(titleView);
        titleView.setText(getState().getTitle());
      }
    }
    if (this.messageInputId != 0)
    {
      this.messageInput = ((TextView)this.activity.findViewById(this.messageInputId));
      TextSizer.applyTitleTextSize(this.messageInput);
      // Enter sends only when this preference is on, and it defaults to false.
      if (BaseApplication.getInstance().getPreferences().getBooleanByKey("send_standart_message_on_enter", false)) {
        this.messageInput.setOnEditorActionListener(new EnterKeyListener(this));
      }
    }
    if (this.sendButtonId != 0)
    {
      Button sendButton = (Button)this.activity.findViewById(this.sendButtonId);
      TextSizer.applyButtonTextSize(sendButton);
      sendButton.setText(ResourceStore.getString((short)197));
      sendButton.setOnClickListener(new SendClickListener(this));
    }
    if (this.cancelButtonId != 0)
    {
      Button cancelButton = (Button)this.activity.findViewById(this.cancelButtonId);
      TextSizer.applyButtonTextSize(cancelButton);
      cancelButton.setText(ResourceStore.getString((short)189));
      cancelButton.setOnClickListener(new CancelClickListener(this));
    }
    if (this.listId != 0)
    {
      this.listView = ((ListView)this.activity.findViewById(this.listId));
      this.listView.setOnItemClickListener(new MessageItemClickListener(this));
      // The adapter starts empty, and itemLayoutId is passed both as the ArrayAdapter resource and
      // as the row layout.
      this.messagesAdapter = new StandardMessagesAdapter(this, this.activity, this.itemLayoutId, new Vector(), this.itemLayoutId, this.textFieldId);
      Vector messages = new Vector();
      StandardMessageRequest request = (StandardMessageRequest)getState();
      // a single null entry makes the adapter show the placeholder text
      if (!request.fetchList(messages, this))
      {
        messages.add(null);
        this.messagesAdapter.showPlaceholder();
      }
      this.messagesAdapter.setItems(messages);
      this.listView.setAdapter(this.messagesAdapter);
    }
    // Here the base onShow runs after this screen's views are set up.
    super.onShow();
  }
  
  protected final void cancel()
  {
    // Cancel sends nothing and only removes the state.
    this.navigator.removeModel(getState());
  }
}
