/*
 * ListScreenPacket subclass that only sets the packet type to 20.
 */
package ru.calbeto.connection.packet;

public final class Topic extends ListScreenPacket {
   public Topic(byte[] data) {
      super(data);
      this.type = 20;
   }
}
