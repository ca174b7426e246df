/*
 * Supplies a list of strings to a single ListCallback, sending packet 61 through the controller
 * when no list is cached yet. fetchList registers the callback, then either copies the cached list
 * at once or sends the request. publishList stores the list and hands it to the callback. onPacket
 * reports a failed send through onError. The cache and callback are static and shared by all
 * instances, and refresh drops the callback.
 */
package ru.calbeto.taxi.driver.app;

import java.util.Enumeration;
import java.util.Vector;

import ru.calbeto.app.data.Controller;
import ru.calbeto.app.controller.ScreenState;
import ru.calbeto.connection.packet.Packet;
import ru.calbeto.connection.packet.PacketListener;
import ru.calbeto.connection.packet.SimplePacket;
import ru.calbeto.taxi.driver.resource.ResourceStore;

public final class StandardMessageRequest extends ScreenState implements PacketListener
{
  private Controller dispatcher;
  /**
   * Set by publishList and not reset in this class, so once it is true every fetchList serves the
   * cached list without a new request.
   */
  private static boolean loaded;
  private static Vector pendingList;
  private static ListCallback listener;
  private static Object lock = new Object();

  /**
   * Returns true when the list was copied into vector at once. False means a request was sent and
   * the answer will come through the callback.
   */
  public final boolean fetchList(Vector vector, ListCallback callback)
  {
    synchronized(lock)
    {
      listener = callback;
    }
    if(loaded)
    {
      vector.clear();
      Enumeration enumeration = pendingList.elements();
      do
      {
        if(!enumeration.hasMoreElements())
        {
          return true;
        }
        String s = (String)enumeration.nextElement();
        vector.add(s);
      } while(true);
    } else
    {
      dispatcher.sendPacketNotifying(new SimplePacket(61), this);
      return false;
    }
  }

  public static final void publishList(Vector vector)
  {
    pendingList = vector;
    loaded = true;
    synchronized(lock)
    {
      if(listener != null)
        listener.onListLoaded(pendingList);
    }
  }

  @Override
  public final void onPacket(Controller controller, Packet packet, boolean flag)
  {
    // Only a failed send is reported; a successful send produces no call here.
    if(!flag)
    {
      synchronized(lock)
      {
        if(listener != null)
          listener.onError("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u043f\u0440\u043e\u0441\u0438\u0442\u044c \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u0441\u043f\u0438\u0441\u043e\u043a \u0441\u0442\u0430\u043d\u0434\u0430\u0440\u0442\u043d\u044b\u0445 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0439");
      }
    }
  }

  @Override
  public final void refresh()
  {
    synchronized(lock)
    {
      // With the callback cleared, a list or error that arrives after refresh reaches no one.
      listener = null;
    }
    super.refresh();
  }

  public StandardMessageRequest(Controller controller)
  {
       super(ResourceStore.getString((short) 292), 5);
    dispatcher = controller;
  }
}
