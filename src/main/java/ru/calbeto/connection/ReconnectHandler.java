/*
 * Default error listener that connect installs when it is given none. It finishes the controller
 * only for a ProtocolException whose code is 1, 2 or 214.
 */
package ru.calbeto.connection;

import ru.calbeto.connection.packet.ErrorListener;
import ru.calbeto.connection.packet.ProtocolException;

    final class ReconnectHandler implements ErrorListener {

        private SocketConnection connection = null;

      
        ReconnectHandler(SocketConnection c) {
           this.connection = c;
       }

        @Override
        public final void onError(Throwable error) {
            if (error instanceof ProtocolException) {
              // Any other code, and any error that is not a ProtocolException, passes through with
              // no action.
              switch(((ProtocolException) error).getCode()) {
                   case 1:
            case 2:
                    case 214:
                        this.connection.client.finish();
                       break;
               }
           }
        }
}
