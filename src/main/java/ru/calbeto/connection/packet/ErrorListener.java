/*
 * Callback that receives one Throwable describing an error.
 */
package ru.calbeto.connection.packet;

/**
 * Получатель ошибок.
 */
public interface ErrorListener
{

  void onError(Throwable error);
}
