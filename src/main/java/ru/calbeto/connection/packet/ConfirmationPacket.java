/*
 * Overrides parseField to keep fields 1 and 2 as public ints and passes every other index to
 * IntBasedPacket.
 */
package ru.calbeto.connection.packet;

import ru.calbeto.app.BinaryUtils;

/**
 * Incoming packet of type 18. The confirmed code comes from field 0, the operation from field 1
 * and its extra code from field 2.
 */
public final class ConfirmationPacket extends IntBasedPacket
{
  public int operation;

  public int extraCode;

  public ConfirmationPacket(byte[] data)
  {
    super(data);
    this.type = 18;
  }

  protected final void parseField(int index, byte[] field)
  {
    switch (index)
    {
      case 1:
        // The value starts at byte 4 of the field, after its header.
        operation = BinaryUtils.readIntAt(field, 4);
        break;
      case 2:
        extraCode = BinaryUtils.readIntAt(field, 4);
        break;
      default:
        // Index 0 also lands here.
        super.parseField(index, field);

        break;
    }
  }

}
