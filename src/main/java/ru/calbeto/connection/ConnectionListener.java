package ru.calbeto.connection;

import ru.calbeto.app.data.Controller;

/**
 * Receives the outcome of establishing a connection, plus a flag for repeat logon.
 */
public interface ConnectionListener
{

  /**
   * Вызывается с результатом установки подключения.
   *
   * @param controller установленное подключение.
   * @param isRelogon признак повторного входа.
   */
  void onResult(Controller controller, boolean isRelogon);
}
