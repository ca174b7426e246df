package ru.calbeto.connection.packet;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.support.Logger;
import ru.calbeto.taxi.driver.packet.BaseMessage;

/**
 * Базовый класс, содержащий общие методы разбора пакетов.
 */
public class PacketParser
{

  /**
   * Формирует пакет нужного типа.
   * 
   * @param type тип пакета.
   * @param bytes массив байт, содержащий пакет.
   * @return пакет, сформированный для представленных данных, или null для неизвестного типа.
   * @throws ProtocolException в случае некорректного формирования пакета.
   */
  protected Packet createPacket(int type, byte[] bytes) throws ProtocolException
  {
    // Type 32 goes through createDefaultPacket, so a subclass can supply its own class. Types
    // without a case are logged and return null.
    Packet packet;
    switch (type)
    {

      // Any failure while building the logon result is rethrown as a ProtocolException naming that
      // packet.
      case 1:
        try
        {
          packet = createLogonResult(bytes);
        }
        catch (Exception e)
        {
          throw new ProtocolException("Ошибка при формировании пакета LogonResultSuccess: " + e.getMessage());
        }
        break;

      case 2:
        packet = new Topic(bytes);
        break;

      case 3:
        packet = new TimestampPacket(bytes);
        break;

      case 4:
      case 75:
      case 4095:
        packet = new SimplePacket(type);
        break;

      case 6:
        packet = new AttributePacket(bytes);
        break;

      case 15:
        packet = new EntryListPacket(bytes);
        break;

      case 17:
        packet = new ObjectUpdatePacket(bytes);
        break;

      case 18:
        packet = new ConfirmationPacket(bytes);
        break;

      case 19:
        packet = new ValuePacket(bytes);
        break;

      case 20:
        packet = new ItemList(bytes);
        break;

      case 32:
        packet = createDefaultPacket(type, bytes);
        break;

      case 60:
        packet = new MessagePacket(bytes);
        break;

      case 64:
        packet = new ListScreenPacket(bytes);
        break;

      case 66:
        packet = new NameStatusPacket(bytes);
        break;

      default:
        Logger.logErrorMessage("Не поддерживаемй тип пакета: " + type);
        packet = null;
        break;
    }
    return packet;
  }

  /**
   * Формирует пакет из представленных данных пакета.
   * 
   * @param packetData данные пакета в виде массива байтов.
   * @return пакет.
   * @throws ProtocolException
   */
  public final Packet parse(byte[] packetData) throws ProtocolException
  {
    // Header layout: a marker byte, then the total length, then a 2-byte type. Data shorter than 5
    // bytes gives error 231, and a marker other than 42 or 43 gives error 233.
    if (packetData.length < 5) throw new ProtocolException(231, -1);
    if (packetData[0] != 42 && packetData[0] != 43)  //0x2a 0x2b
      throw new ProtocolException(233, -1);

    // The length is 2 bytes after 42 and 4 bytes after 43, so the type sits at offset 3 or 5. The
    // length covers the whole array including the header; a mismatch gives error 232. Example: a
    // type-only 42 packet is 5 bytes and declares 5.
    int dataSize = packetData[0] == 42 ? BinaryUtils.readShortAt(packetData, 1)
                                       : BinaryUtils.readIntAt(packetData, 1);
    if (dataSize != packetData.length) throw new ProtocolException(232, -1);

    // определение типа пакета
    int packetType = packetData[0] == 42 ? BinaryUtils.readShortAt(packetData, 3)
                                         : BinaryUtils.readShortAt(packetData, 5);

    // разбор в зависимости от типа
    Packet packet;
    // Any exception during construction, checked or not, becomes a ProtocolException. A null from
    // an unknown type is returned as is.
    try
    {
      packet = createPacket(packetType, packetData);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new ProtocolException("Ошибка при разборе пакета с сервера: " + e.getMessage());
    }
    return packet;
  }

  protected Packet createDefaultPacket(int type, byte[] data)
  {
    return new BaseMessage(data);
  }

  protected Packet createLogonResult(byte[] data)
  {
    try
    {
      throw new Exception("Метод не реализован: ShowCustomizingInputQuery");
    }
    catch (Throwable t)
    {
      throw sneakyThrow(t);
    }
  }

  // пробрасывает проверяемое исключение без объявления в throws
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }

}
