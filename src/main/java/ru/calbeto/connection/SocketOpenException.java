package ru.calbeto.connection;

final class SocketOpenException extends java.io.IOException
{

  /**
   * The opener argument is not stored; only the message is kept.
   */
  public SocketOpenException(SocketConnectionOpener prev, String descr)
  {
    super(descr);
  }

}
