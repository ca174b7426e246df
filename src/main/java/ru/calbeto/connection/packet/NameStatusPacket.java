package ru.calbeto.connection.packet;

import java.util.Vector;

import ru.calbeto.app.BinaryUtils;

/**
 * Incoming packet of type 66 carrying a name, its display time in seconds and a list of code bytes.
 */
public final class NameStatusPacket extends BinaryPacket
{
  private String name;

  public Vector codes;

  public byte delaySeconds;

  public NameStatusPacket(byte[] data)
  {
    super(data);
    this.type = 66;
  }

  protected final void parseField(int index, byte[] field)
  {
    switch (index)
    {
      case 0:
        name = BinaryUtils.readStringField(field, 2);
        break;
      case 1:
        delaySeconds = BinaryUtils.readByteAt(field, 4);
        break;
      case 2:
        // codes stays null until the first field 2. Each repeated field 2 appends one byte.
        if (codes == null) codes = new Vector();
        codes.addElement(new Byte(BinaryUtils.readByteAt(field, 4)));
        break;
      default:
        super.parseField(index, field);
        break;
    }
  }

  /**
   * Returns "" rather than null when no name field arrived.
   */
  public final String getName()
  {
    return name == null ? "" : name;
  }

}
