/*
 * IOException that reports a failed socket open with the given message.
 */
package ru.calbeto.connection;

final class SocketOpenException extends java.io.IOException
{

  public SocketOpenException(SocketConnectionOpener opener, String message)
  {
    super(message);
  }

}
