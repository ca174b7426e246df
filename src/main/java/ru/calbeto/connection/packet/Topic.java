package ru.calbeto.connection.packet;

public final class Topic extends Dialog2 {
   public Topic(byte[] data) {
      super(data);
      this.type = 20;
   }
}
