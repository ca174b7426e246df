package ru.calbeto.connection.packet;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.support.CameraHelper;

public final class ProtocolException extends Exception {
   private boolean retryable = false;

   public ProtocolException() {}

   public ProtocolException(int code) {
      this(231, 0);
   }

   public ProtocolException(int code, int subCode) {}

   public ProtocolException(String message) {
      super(message);
   }

   public static final void showError(ProtocolException error) {
      String appName = BaseApplication.appName;
      CameraHelper.logError(error.getMessage(), error);
   }

   public final boolean isRetryable() {
      return false;
   }
}
