/*
 * Base of all protocol packets, covering both directions. Reading starts in the byte[]
 * constructor: it validates the data, skips the header, and passes each field to parseField, which
 * subclasses override for their own indexes. Writing calls buildFields, which subclasses extend,
 * to get the header pieces plus the fields. encode() then adds the shared optional fields, joins
 * everything, and writes the total length into the header. The header is a marker byte, 42 for a
 * 2-byte length or 43 for a 4-byte length used by LongLengthPacket types, followed by the length
 * and a 2-byte type.
 */
package ru.calbeto.connection.packet;

import java.util.Enumeration;
import java.util.Vector;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.support.Logger;
import ru.calbeto.support.misc.TextFormat;

public abstract class Packet
{
  public double latitude = 0.0D;
  public double longitude = 0.0D;
  public int priority;
  public String token;
  public long sessionId;
  protected byte flags = 0;
  protected int type = 0;

  public Packet() {}

  public Packet(byte[] data)
  {
    validate(data);
    // Header sizes are 1 + 2 + 2 = 5 bytes for marker 42 and 1 + 4 + 2 = 7 bytes for 43.
    int offset = data[0] == 42 ? 5 : 7;
    byte[] field = BinaryUtils.sliceField(data, offset);

    // A subclass's parseField runs here, before that subclass's own field initializers and
    // constructor body. A field with an explicit initializer would therefore be reset after
    // parsing.
    while (field != null && offset < data.length) {
      parseField(BinaryUtils.readShortAt(field, 0), field);
      offset += field.length;
      field = BinaryUtils.sliceField(data, offset);
    }
  }

  public final byte getFlags() { return this.flags; }

  protected void parseField(int index, byte[] field)
  {
    switch (index) {
      // Field 255 holds the shared flags byte. Unknown indexes are only logged and skipped, so
      // parsing continues.
      case 255:
        this.flags = BinaryUtils.readByteAt(field, 4);
        break;
      default:
        Logger.logErrorMessage(String.format("Не поддерживаемый тип подпакета: %04x", Integer.valueOf(BinaryUtils.readShortAt(field, 0))));
    }

  }

  protected void validate(byte[] data)
  {
    try
    {
      if (data == null) {
        throw new ProtocolException("Пакет отсутствует");
      }
      else if (data.length < 5) {
        throw new ProtocolException("Неверная длина пакета");
      }
    }
    catch (Throwable t)
    {
      // Lets the checked ProtocolException leave constructors and overrides that do not declare
      // it.
      throw sneakyThrow(t);
    }
  }

  public final int getType()
  {
    return this.type;
  }

  protected Vector buildFields()
  {
    try
    {
      Vector outFields = new Vector();
      outFields.addElement(new byte[] {
                           (byte)(this instanceof LongLengthPacket ? 43 : 42)
      });
      // The length is a placeholder here; encode() overwrites it once the total size is known.
      if (this instanceof LongLengthPacket)
        outFields.addElement(new byte[4]);
      else
        outFields.addElement(new byte[2]);
      outFields.addElement(new byte[2]);
      // Element 2 holds the 2-byte type that follows the length.
      BinaryUtils.writeShort((byte[])outFields.elementAt(2), 0, this.type);
      if (this.sessionId > 0L) {
        outFields.addElement(BinaryUtils.packLongField(252, this.sessionId));
      }
      return outFields;
    }
    catch (Exception e)
    {
      // On failure an error toast is shown and null is returned instead of fields.
      CameraHelper.showErrorToast("Acme Packets", "Ошибка создания пакета: " + type, e);
      return null;
    }
  }

  public final byte[] encode() throws ProtocolException
  {
    Vector outFields = buildFields();
    // Coordinates are written only when both are non-zero, so a point with one zero coordinate is
    // dropped.
    if (!BinaryUtils.approxEquals(this.latitude, 0.0D) && !BinaryUtils.approxEquals(this.longitude, 0.0D)) {
      outFields.addElement(BinaryUtils.packDoubleField(254, this.latitude));
      outFields.addElement(BinaryUtils.packDoubleField(253, this.longitude));
    }
    if (this.priority > 0) outFields.addElement(BinaryUtils.packIntField(251, this.priority));
    if (!TextFormat.isNullOrEmpty(this.token)) outFields.addElement(BinaryUtils.packStringField(249, this.token));
    if (this.sessionId != 0L) outFields.addElement(BinaryUtils.packLongField(252, this.sessionId));

    if (outFields == null) throw new ProtocolException("Отсутствуют данные для формирования пакета");
    // The first piece must be the marker, and at least the marker, length and type pieces must be
    // present.
    if (((byte[])outFields.firstElement())[0] != 42 && ((byte[])outFields.firstElement())[0] != 43) throw new ProtocolException("Неправильное начало пакета");
    if (outFields.size() < 3) throw new ProtocolException("Недостаточно данных для формирования пакета");

    // Two passes are made: the first sums the piece sizes to allocate the array once, and the
    // second copies the pieces in order.
    Enumeration subpackets = outFields.elements();
    int packetSize = 0;
    while (subpackets.hasMoreElements()) packetSize += ((byte[])subpackets.nextElement()).length;

    byte[] packetData = new byte[packetSize];
    subpackets = outFields.elements();
    int offset = 0;
    while (subpackets.hasMoreElements()) {
      byte[] subpacket = (byte[])subpackets.nextElement();

      System.arraycopy(subpacket, 0, packetData, offset, subpacket.length);
      offset += subpacket.length;
    }
    // The total length includes the header. A 2-byte-length packet with a 5-byte header and one
    // 8-byte field writes 13 at offsets 1 and 2.
    if (this instanceof LongLengthPacket) BinaryUtils.writeInt(packetData, 1, (long) packetData.length);
    else
      BinaryUtils.writeShort(packetData, 1, packetData.length);
	return packetData;
  }

  // пробрасывает проверяемое исключение без объявления в throws
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The unchecked cast is erased, so the original exception propagates unchanged. The
    // RuntimeException return type only lets callers write "throw sneakyThrow(t)".
    throw (T) thrown;
  }

}
