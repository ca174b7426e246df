/*
 * Outgoing packet of type 48 that carries one integer setting in field 0.
 */
package ru.calbeto.connection.packet;

public final class SettingPacket extends IntBasedPacket
{

  public SettingPacket(int setting)
  {
    super(setting);
    this.type = 48;
  }

}
