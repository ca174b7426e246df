package ru.calbeto.connection.packet;

import ru.calbeto.app.BinaryUtils;

/**
 * Incoming packet of type 18. The value comes from field 0, and the bounds from fields 1 and 2.
 */
public final class RangePacket extends IntBasedPacket
{
  public int minValue;

  public int maxValue;

  public RangePacket(byte[] data)
  {
    super(data);
    this.type = 18;
  }

  protected final void parseField(int index, byte[] field)
  {
    switch (index)
    {
      case 1:
        minValue = BinaryUtils.readIntAt(field, 4);
        break;
      case 2:
        maxValue = BinaryUtils.readIntAt(field, 4);
        break;
      default:
        super.parseField(index, field);

        break;
    }
  }

}
