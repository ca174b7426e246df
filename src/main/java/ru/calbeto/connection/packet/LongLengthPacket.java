package ru.calbeto.connection.packet;

/**
 * Маркерный интерфейс пакетов с 4-байтовым значением полной длины пакета.
 */
public interface LongLengthPacket
{
}
