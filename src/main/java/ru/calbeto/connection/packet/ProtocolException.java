/*
 * Unchecked protocol error with an optional numeric code. The (int, int) constructor takes its
 * message text from ResourceStore by code, and showError logs the message together with the
 * exception through CameraHelper.
 */
package ru.calbeto.connection.packet;

import ru.calbeto.support.CameraHelper;
import ru.calbeto.taxi.driver.resource.ResourceStore;

public final class ProtocolException extends RuntimeException {
   private boolean retryable = false;
   private int code;

   public ProtocolException() {}

   public ProtocolException(int code) {
      this(231, 0);
   }

   // The code is also the id of its text in ResourceStore (214 is the missing login/password).
   public ProtocolException(int code, int subCode) {
      // The code is cast to short before the lookup, so only its low 16 bits choose the text.
      // subCode is not stored.
      super(ResourceStore.getString((short) code));
      this.code = code;
   }

   public ProtocolException(String message) {
      super(message);
   }

   /**
    * Keeps the message supplied by the caller and still exposes the code through getCode.
    */
   public ProtocolException(String message, int code) {
      super(message);
      this.code = code;
   }

   /**
    * Returns 0 for the constructors that take no code.
    */
   public final int getCode() {
      return code;
   }

   public static final void showError(ProtocolException error) {
      CameraHelper.logError(error.getMessage(), error);
   }

   public final boolean isRetryable() {
      return false;
   }
}
