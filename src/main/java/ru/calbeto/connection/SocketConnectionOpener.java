/*
 * Opens the TCP socket for one connection attempt on its own thread, so the caller is not blocked
 * while the socket connects. The constructor splits the "host:port" string and rejects unusable
 * addresses before the thread starts. Once start() runs this thread, run() connects with a
 * timeout. It then hands the socket to the listener's onSocketAccepted, or reports every failure
 * through the listener's handleError. Both calls carry the connectionId, so the receiver can match
 * the result to its request. cancel() may be called from another thread at any time, but it only
 * takes effect once connect returns.
 */
package ru.calbeto.connection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import ru.calbeto.app.BuildFlags;
import ru.calbeto.connection.packet.ProtocolException;
import ru.calbeto.support.misc.TextFormat;

final class SocketConnectionOpener extends Thread
{
  // получатель результата подключения
  private SocketConnection listener;

  // переменные состояния
  // - порт сервера
  private int port;

  // - адрес сервера
  private String host;

  // - идентификатор
  private long connectionId;

  // - стоит флажок отмены
  private volatile boolean cancelled = false;

  // - сокет
  private Socket socket;

  // владелец
  private SocketConnection owner;


  // конструктор
  public SocketConnectionOpener(SocketConnection owner, SocketConnection listener,
                                String hostname, long connectionId) throws ProtocolException
  {
    this.owner = owner;
    this.listener = listener;

    // разделение адреса на хост и порт
    int delimIndex = hostname.indexOf(':');
    this.port = (delimIndex > 0 && delimIndex < (hostname.length() - 1))
             ? Integer.parseInt(hostname.substring(delimIndex+1))
             : 25000;
    // An address with no dot is rejected even when it has a port, so a bare name such as
    // "server:7000" fails here.
    if (TextFormat.isNullOrEmpty(hostname) || !hostname.contains("."))
      throw new ProtocolException("Некорректный адрес подключения: " + hostname, 2);
    this.host = hostname.indexOf(':') > 0 ? hostname.substring(0, hostname.indexOf(':'))
                                   : hostname;
    this.connectionId = connectionId;
    this.setName("SocketConnectionOpener " + connectionId + " ip:" + hostname + " port: " + this.port);
    socket = null;
    System.gc();
  }


  /**
   * Отмена подключения: флаг проверяется после установки соединения.
   */
  public final void cancel()
  {
    cancelled = true;
  }

  
  // метод, исполняемый в асинхронном потоке
  @Override
  public final void run()
  {
    try
    {
      BuildFlags.isEnabled();
      //устанавливаем подключение
      try
      {
        socket = new Socket();
        // Blocks for at most 20 seconds. cancel() cannot interrupt this wait; the flag is only
        // read after connect returns.
        socket.connect(new InetSocketAddress(host, port), 20000);
        // A cancelled attempt closes the socket and returns without calling either listener
        // method, so the caller gets no result for it.
        if (cancelled)
        {
          BuildFlags.isEnabled();
          try
          {
            socket.close();
          }
          catch (IOException e)
          {
            BuildFlags.isEnabled();
          }
          return;
        }
      }
      catch (UnknownHostException e)
      {
        BuildFlags.isEnabled();
        // This exception, and the one below, is caught by the outer Throwable handler and reported
        // through handleError with the same connectionId.
        throw new SocketOpenException(this, "Не смогли созадть сокет (неизвестный хост): " + e.getMessage());
      }
      catch (IOException e)
      {
        BuildFlags.isEnabled();
        throw new SocketOpenException(this, "Не смогли созадть сокет (ошибка в/в): " + e.getMessage());
      }
      if (socket.isConnected())
      {
        BuildFlags.isEnabled();
        listener.onSocketAccepted(socket, connectionId);
      }
      else
      {
        BuildFlags.isEnabled();
        listener.handleError(new SocketOpenException(this,
                                                    "Не смогли подключиться к сокету: " + host),
                             connectionId);
      }
    }
    catch (Throwable t)
    {
      BuildFlags.isEnabled();
      // Any throwable, including runtime errors, ends here, so the thread never dies without a
      // report to the listener.
      listener.handleError(t, connectionId);
      BuildFlags.isEnabled();
    }

  }

}
