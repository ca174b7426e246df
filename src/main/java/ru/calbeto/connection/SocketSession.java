/*
 * Holds a socket and its streams that SocketConnection has taken out of use, so that
 * closePendingSockets can close them later. close releases them in order: the input stream, then
 * the output stream after writing a single 255 byte, then the socket's input and output halves and
 * the socket itself. Each step runs even if an earlier one fails, and the fields are nulled, so a
 * second call closes nothing. Sessions parked for older attempts carry null streams, so only their
 * socket is closed.
 */
package ru.calbeto.connection;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

final class SocketSession {

   private SocketConnection connection;

   private Socket socket;

   private InputStream input;

   private OutputStream output;

   SocketSession(SocketConnection connection, Socket socket, InputStream input, OutputStream output) {
    this.connection = connection;
        this.socket = socket;
        this.input = input;
        this.output = output;
    }


    /**
     * Synchronized, so two calls cannot close the same resources at the same time.
     */
    final synchronized void close() {
       try {
           try {
           try {
          if (this.input != null) {
                  this.input.close();
              }
           }
           catch (Exception e) {
           }
            finally {
               this.input = null;
            }
           }
           finally {
            try {
                if (this.output != null) {
                    // Failures while writing, flushing or closing are swallowed, like those on the
                    // input.
                    this.output.write(255);
               
                    this.output.flush();
                  this.output.close();
                }
            }
          catch (Exception e) {
            }
           finally {
                this.output = null;
            }
           }
       }
       finally {
           try {
              if (this.socket != null) {
                  Log.d(this.connection.logTag, "Сокет закрывается: " + this.socket.getLocalAddress().getHostAddress() + ":" + this.socket.getPort());

                  try {
                       this.socket.shutdownInput();
                   }
                  catch (Throwable t) {
                    }
                    
                    try {
                        this.socket.shutdownOutput();
                    }
                  catch (Throwable t) {
                  }
                  
                   // Errors from closing or from the log calls reach the outer catch, which only
                   // logs them; the socket field is cleared in any case.
                   this.socket.close();
                  Log.d(this.connection.logTag, "Сокет закрыт: " + this.socket.getLocalAddress().getHostAddress() + ":" + this.socket.getPort());
              }
        }
           catch (Exception e) {
               e.printStackTrace();
                Log.d(this.connection.logTag, "Ошибка при закрытии сокета: " + e.getMessage());
           }
           finally {
               this.socket = null;
                System.gc();
            }
        }
    }
}
