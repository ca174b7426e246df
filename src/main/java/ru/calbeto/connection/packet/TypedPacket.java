package ru.calbeto.connection.packet;

/**
 * Маркерный интерфейс пакетов.
 */
public interface TypedPacket
{
}
