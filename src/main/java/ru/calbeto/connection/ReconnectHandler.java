package ru.calbeto.connection;

import ru.calbeto.connection.packet.ErrorListener;
import ru.calbeto.connection.packet.ProtocolException;

    public final class ReconnectHandler implements ErrorListener {

        private SocketConnection connection = null;

      
        ReconnectHandler(SocketConnection c) {
           this.connection = c;
       }

        @Override
        public final void onError(Throwable error) {
            if (endsConnecting(error)) {
                this.connection.client.finish();
            }
        }

        /** Whether the error ends the connecting: no address (1), a wrong one (2), no login (214). */
        public static boolean endsConnecting(Throwable error) {
            if (error instanceof ProtocolException) {
              switch(((ProtocolException) error).getCode()) {
                   case 1:
            case 2:
                    case 214:
                        return true;
               }
           }
            return false;
        }
}
