/*
 * Base for packets built from received bytes, passed straight to Packet.
 */
package ru.calbeto.connection.packet;

public class BinaryPacket extends Packet {
   public BinaryPacket(byte[] data) {
      super(data);
   }
}
