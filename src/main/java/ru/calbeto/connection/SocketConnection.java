/*
 * Holds one socket connection to a server and a reader thread that splits its byte stream into
 * framed packets. connect records a time stamp and starts a SocketConnectionOpener, which reports
 * back through onSocketAccepted or handleError; only results carrying the latest stamp are used.
 * The reader (run) idles on the disconnected flag, queues each frame whose head starts with 42 or
 * 43 in packets and notifies the controller's data lock, and pollPacket hands frames to the
 * PacketParser. Replaced sockets are parked in pendingSockets and closed on the next connect or
 * accept, while send writes encoded packets under a lock on the output stream.
 */
package ru.calbeto.connection;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.app.BuildFlags;
import ru.calbeto.app.TaskScheduler;
import ru.calbeto.app.data.Controller;
import ru.calbeto.connection.packet.ErrorListener;
import ru.calbeto.connection.packet.Packet;
import ru.calbeto.connection.packet.PacketParser;
import ru.calbeto.connection.packet.ProtocolException;
import ru.calbeto.support.Logger;
import ru.calbeto.support.misc.TextFormat;

public class SocketConnection implements Runnable {

   protected Controller client;

   private SocketConnectionOpener opener;

   /**
    * Read and written under flagLock, so callers outside the reader see a consistent value.
    */
   private volatile boolean disconnected;
	   
	 /**
	  * Raw frames from the reader, oldest first; the Vector itself is the lock that getQueueSize
	  * and pollPacket take.
	  */
	 private volatile Vector packets = new Vector();
	 
	private PacketParser decoder;
	
	/**
	 * Static, so it is shared by every instance, and each connect call overwrites it, with the
	 * default handler when no listener is given.
	 */
	public static ErrorListener errorListener;
	
	
	  private Socket socket;
	    protected String logTag;
	    private InputStream inputStream;

	 
	    private ConnectionWatchdog watchdog;
	  

	    /**
	     * Set only after a new socket's streams and reader are in place; if it is still false when
	     * onSocketAccepted finishes, that socket is parked.
	     */
	    private volatile boolean socketReady = false;

	    /**
	     * Once set, the reader returns at its next check; no shown code resets it.
	     */
	    private volatile boolean stopped = false;

	    /**
	     * The reader thread, started on the first accepted socket and reused for later ones; run
	     * clears it on exit.
	     */
	    private Thread ioThread;

	    private OutputStream outputStream;

	   
	    private Object readLock = new Object();
	 
	    /**
	     * Guards replacing and retiring the watchdog from both the reader and onSocketAccepted.
	     */
	    private Object watchdogLock = new Object();
	    private Object stateLock = new Object();
	  
	    /**
	     * Serialises closing pending sockets and dropping the current socket in connect,
	     * onSocketAccepted and disconnect; the lock is reentrant, so disconnect may take it again.
	     */
	    private Object connectLock = new Object();

	   
 /**
  * Time of the latest connect call. Opener callbacks carry the stamp they started with, and two
  * calls in the same millisecond get the same stamp.
  */
 private long connectStamp;

	 
	    private Object pendingLock = new Object();

	  
 /**
  * Sockets taken out of use, wrapped in SocketSession, waiting for closePendingSockets.
  */
 private Vector pendingSockets = new Vector();

	   
	    private Object flagLock = new Object();

	 
 private ErrorListener defaultListener = new ReconnectHandler(this);

	

    public SocketConnection(Controller controller, PacketParser parser, String tag) {
      this.client = controller;
        this.logTag = tag;
     this.decoder = parser;
      // Starts out disconnected, so a reader started later idles until a socket is attached.
      this.setDisconnected(true);
    }

   
    private void setDisconnected(boolean value) {
        synchronized (this.flagLock) {
            this.disconnected = value;

            // Only a true value notifies stateLock; the switch to false is followed by a separate
            // wakeReader call in onSocketAccepted.
            if (this.disconnected) {
     
                this.wakeReader();
            }
        }
    }

   
    private void wakeReader() {
        synchronized (this.stateLock) {
        this.stateLock.notify();
        }
    }

   
    /**
     * Marks the connection down and moves the current socket and streams into pendingSockets to be
     * closed later. The fields themselves stay set; disconnect clears them.
     */
    private void parkSocket() {
     this.setDisconnected(true);

    
        synchronized (this.pendingLock) {
          if (this.socket == null) {
               // With no socket held, nothing is parked and socketReady is left as it is.
               return;
            }
          this.pendingSockets.addElement(new SocketSession(this, this.socket, this.inputStream, this.outputStream));
        }

        this.socketReady = false;
    }

   
    private void closePendingSockets() {
        synchronized (this.pendingLock) {
            // Walks from the end so removeElementAt does not shift entries still to be visited. A
            // session whose close throws stays in the list and is tried again on the next call.
            for (int idx = this.pendingSockets.size() - 1; idx >= 0; --idx) {
                try {
                    ((SocketSession) this.pendingSockets.elementAt(idx)).close();
                   this.pendingSockets.removeElementAt(idx);
                } catch (Exception e) {
                    e.printStackTrace();
                    BuildFlags.isEnabled();
                }
            }
        }
    }

   
    /**
     * Sets the stop flag and interrupts the reader so its 500 ms waits and sleeps end early; the
     * reader leaves at its next check of the flag.
     */
    public final void stop() {
     this.stopped = true;

        if (this.ioThread != null) {
          this.ioThread.interrupt();
        }
    }

   
    /**
     * Starts a new attempt: it installs the listener, rejects an empty address, closes parked
     * sockets, parks the current one, replaces any running opener and returns at once. The outcome
     * arrives later through onSocketAccepted or handleError.
     */
    public final void connect(String address, boolean rotate, ErrorListener listener) throws ProtocolException {
     errorListener = listener == null ? this.defaultListener : listener;

        if (TextFormat.isNullOrEmpty(address)) {
          throw new ProtocolException("Не указан адрес подключения", 1);
        }

        // rotate only decides whether the address is passed to setTitle.
        if (rotate) {
       this.client.setTitle(address);
        }

        BuildFlags.isEnabled();
        this.client.dismiss();

       // From here on, a socket that an older opener still delivers has a smaller stamp and is
       // parked instead of used.
       this.connectStamp = System.currentTimeMillis();

      
        synchronized (this.connectLock) {
          try {
          this.closePendingSockets();
        } catch (Exception e) {
                e.printStackTrace();
                BuildFlags.isEnabled();
            }

            BuildFlags.isEnabled();

          this.disconnect();
            BuildFlags.isEnabled();
        }

       // The previous opener is cancelled and interrupted before being replaced. Anything it still
       // reports carries an older stamp.
       if (this.opener != null) {
           this.opener.cancel();
           this.opener.interrupt();
            this.opener = null;
            System.gc();
        }

    
       this.opener = new SocketConnectionOpener(this, this, address, this.connectStamp);
        this.opener.start();
  
    }

   
    /**
     * Turns an opener failure for the current stamp into a ProtocolException:
     * IllegalArgumentException becomes (222, 0), IOException (220, 0) and SecurityException (218,
     * 0). Any other error goes to the listener unchanged. A refused connection, for example,
     * arrives as an IOException and reaches the listener as ProtocolException(220, 0). Failures of
     * superseded attempts are dropped entirely, including the onConnectFailed call.
     */
    final void handleError(Throwable e, long requestStamp) {
        if (requestStamp == this.connectStamp) {
            try {
                BuildFlags.isEnabled();

                if (e instanceof IllegalArgumentException) {
                   throw new ProtocolException(222, 0);
                }

            
                if (e instanceof IOException) {
                    throw new ProtocolException(220, 0);
                }

               
               if (e instanceof SecurityException) {
                    throw new ProtocolException(218, 0);
           }

                if (errorListener != null) {
                   errorListener.onError(e);
                }
            } catch (ProtocolException ex) {
             if (errorListener != null) {
                   errorListener.onError(ex);
            } else {
                    // Without a listener, only the mapped errors are shown; an error of another
                    // type is not reported.
                    ProtocolException.showError(ex);
          }
            } finally {
                // After the listener: one that finishes the connecting stops the move to the next address.
                this.client.onConnectFailed();
            }
        }
    }

   
    /**
     * Takes a socket that an opener has opened. With the current stamp it retires the watchdog,
     * closes parked sockets, parks the old socket, installs the new streams and starts the reader
     * if none exists. A socket from an older stamp is parked for closing; any other stamp is
     * ignored.
     */
    final void onSocketAccepted(Socket newSocket, long requestStamp) {
        if (requestStamp == this.connectStamp) {
        
            synchronized (this.watchdogLock) {
                if (this.watchdog != null) {
                    this.watchdog.markDone();
                }
            }

    
            try {
               synchronized (this.connectLock) {
                    try {
                     this.closePendingSockets();
                    } catch (Exception e) {
                        Log.e(this.logTag, "Ошибка при очистке списка сокетов \"отложенных\" для закрытия: " + e.getMessage());
                         e.printStackTrace();
                   }

                   // The old socket is only parked here and is closed by a later
                   // closePendingSockets.
                   this.disconnect();
                }

                // Kept false until the end, so the finally block parks the new socket if getting a
                // stream throws.
                this.socketReady = false;
                BuildFlags.isEnabled();

                this.socket = newSocket;
                this.inputStream = newSocket.getInputStream();
                this.outputStream = newSocket.getOutputStream();
                // The reader takes the input stream once it sees the flag: the streams come first.
                this.setDisconnected(false);

                // The reader is started here only when none exists; a running reader picks the new
                // socket up through the fields.
                if (this.ioThread == null) {
                    this.ioThread = new Thread(this, "Поток, читающий данные из сокета (ConnectionSuccess)");
                  this.ioThread.start();
               }

                // Set before the wake-up, so the reader sees a fully installed socket.
                this.socketReady = true;
                this.wakeReader();
          this.client.onSocketOpened();
     } catch (IOException e) {
                BuildFlags.isEnabled();
                // A failed stream lookup is only shown, not passed to errorListener, and
                // onSocketOpened is skipped.
                ProtocolException.showError(new ProtocolException(220, 0));
            } finally {
                if (!this.socketReady) {
                    BuildFlags.isEnabled();

                    this.parkSocket();
                    BuildFlags.isEnabled();
            }
            }

            BuildFlags.isEnabled();
        } else if (this.connectStamp > requestStamp) {
           synchronized (this.pendingLock) {
                // A session from a superseded attempt has no streams, so only the socket is closed
                // later.
                this.pendingSockets.addElement(new SocketSession(this, newSocket, null, null));
          }
        }
    }

    /**
     * Функция отправляет пакет
     */
  public synchronized boolean send(Packet packet) {
        // Returns true once the bytes are written and flushed. On an IOException the socket is
        // marked not ready and the controller is told to drop the connection. The method throws
        // only if the connection is still marked up; otherwise it returns false.
        try {
        if (packet == null) {
            Logger.init();
        }

// Read once into a local, so a concurrent disconnect that clears the field cannot swap the stream
// during a write; locking on it serialises writers on the same stream.
OutputStream output = this.outputStream;
if (output == null) {
            throw new ProtocolException("Связь с сервером отсутствует");
     }

boolean result = false;
        
        synchronized (output) {
         try {
            BuildFlags.isEnabled();

              byte[] encoded = packet.encode();
                output.write(encoded);
              output.flush();

           BuildFlags.isEnabled();

               result = true;
         } catch (IOException e) {
                this.socketReady = false;
          this.client.dropConnection();
                 // The outcome depends on whether the flag is set after dropConnection: an already
                 // disconnected connection makes the failure a silent false.
                 if (!this.isDisconnected()) {
                    throw new ProtocolException("Произошла ошибка в/в: " + e.getMessage());
              }
          }
        }

   return result;
        } catch (Throwable error) {
            // Every error, including the ProtocolExceptions thrown above, is rethrown as it is,
            // without a throws clause.
            throw sneakyThrow(error);
        }
    }

    // Rethrows checked errors without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure turns the cast into a no-op, so the original throwable is thrown. The
        // declared return type lets callers write throw sneakyThrow(error).
        throw (T) thrown;
    }

  
   public final boolean isDisconnected() {
        synchronized (this.flagLock) {
          return this.disconnected;
        }
    }

   
   /**
    * Parks the socket first and then clears the fields. A reader still holding the old stream then
    * sees it differ from the field and does not park a second time.
    */
   public final void disconnect() {
        synchronized (this.connectLock) {
          this.parkSocket();
             this.inputStream = null;
                this.outputStream = null;
            this.socket = null;
        }
    }

   
    public final int getQueueSize() {
      synchronized (this.packets) {
            return this.packets == null ? 0 : this.packets.size();
      }
   }

   
   /**
    * Removes the oldest frame under the lock and parses it outside, so the reader can keep queuing
    * meanwhile. Returns null when the queue is empty; if parsing fails, the frame is already gone.
    */
   public final Packet pollPacket() throws ProtocolException {
     byte[] packetData = null;
    
       synchronized (this.packets) {
           if (this.packets.size() == 0) {
            return null;
            }

            packetData = (byte[]) this.packets.elementAt(0);
         this.packets.removeElementAt(0);
     }

      return this.decoder.parse(packetData);
    }

    /**
     * Функция постоянно работает в отдельном потоке и получает сообщения
     */
   @Override
   public void run() {
       // Set once an error has been shown, so the end-of-stream message is not added after it. It
       // is declared outside the socket loop and is not reset.
       boolean errorHandled = false;
       // Kept across passes, so the check after the frame loop can tell an end-of-stream exit (-1)
       // from other exits.
       int readCount = 0;

        try {
            // Every frame begins with a 5-byte head; a head with key 43 has 7 bytes, which are
            // collected in fullBuffer.
            byte[] headBuffer = new byte[5];
            byte[] fullBuffer = new byte[7];

         while (true) {
                // Idle until a socket is attached or the reader is stopped
                while (true) {
                    if (this.stopped) {
                        return;
                    }
                    if (!this.isDisconnected()) {
                        break;
                    }
                    try {
                        synchronized (this.stateLock) {
                            this.stateLock.wait(500L);
                        }
                    } catch (InterruptedException ignored) {
                    }
                }

           // Snapshots of the socket this pass reads. Comparing activeInput with the field later
           // shows whether this socket is still current or has been replaced.
           InputStream activeInput = this.inputStream;
           Socket activeSocket = this.socket;

                try {
                  while (!this.isDisconnected() && !this.stopped) {
             // A controller that is not empty ends this socket: it is dropped, any old watchdog is
             // retired and a new ConnectionWatchdog is scheduled, whose execute calls pushStatus.
             if (!this.client.isEmpty()) {
                            BuildFlags.isEnabled();

                        this.disconnect();
                  synchronized (this.watchdogLock) {
                         if (this.watchdog != null) {
                     this.watchdog.markDone();
                          }

                      TaskScheduler.getInstance().addTask(this.watchdog = new ConnectionWatchdog(this));
                     }
                     break;
                    }

                        byte[] workingBuffer;
                        synchronized (this.readLock) {
                            // A null stream means the socket was cleared between the flag check
                            // and the snapshot; the loop sleeps 500 ms and retries until the flag
                            // shows disconnected.
                            if (activeInput == null) {
                                try {
                                    Thread.sleep(500L);
                                    continue;
                                } catch (InterruptedException ignored) {
                                    ignored.printStackTrace();
                                    continue;
                                }
                            }

                            // Waits at most 500 ms for the first byte, then checks the state again; the end of stream reads -1
                            activeSocket.setSoTimeout(500);
                            try {
                                readCount = activeInput.read(headBuffer, 0, 1);
                            } catch (SocketTimeoutException idle) {
                                continue;
                            }
                            // The timeout is removed, so the rest of the frame is read with
                            // blocking reads.
                            activeSocket.setSoTimeout(0);
                            // A single 0x01 byte is a keep-alive
                            if (headBuffer[0] == 1 && readCount == 1) {
                                continue;
                            }
                            // -1 leaves the frame loop; the finally block parks the socket, and
                            // the check after it may report the loss.
                            if (readCount == -1) {
                                break;
                            }

                                int totalRead = 1;

                                // read may return fewer bytes than asked, so the loop fills the
                                // rest of the head; a -1 only stops the filling.
                                do {
                              readCount = activeInput.read(headBuffer, totalRead, headBuffer.length - totalRead);
                                 if (readCount == -1) {
                                     break;
                                    }

                                    totalRead += readCount;
                               }
                              while (totalRead < headBuffer.length);

                                byte headerKey = BinaryUtils.readByteAt(headBuffer, 0);
                                // Key 42 takes the length from a 2-byte value at offset 1, and key
                                // 43 from a 4-byte value at offset 1 with a 7-byte head. Any other
                                // key throws ProtocolException 231, which is shown and ends this
                                // socket.
                                boolean longHeader = headerKey == 43;
                                if (headerKey != 42 && headerKey != 43) {
                                    throw new ProtocolException(231);
                                }

                               // Length of the whole frame, head included, since the body read is
                               // this value minus the head length. For example, key 42 with length
                               // 20 gives a 5-byte head plus 15 body bytes, and a 20-byte frame is
                               // queued.
                               int fullMsgLen;

                                    if (longHeader) {
                              fullMsgLen = BinaryUtils.readIntAt(headBuffer, 1);
                                 } else {
                                       fullMsgLen = BinaryUtils.readShortAt(headBuffer, 1);
                              }

                          if (longHeader) {
                                System.arraycopy(headBuffer, 0, fullBuffer, 0, headBuffer.length);
                            int progress = headBuffer.length;

                                  do {
                                       readCount = activeInput.read(fullBuffer, progress, fullBuffer.length - progress);
                                      if (readCount == -1) {
                                       break;
                                         }

                                       progress += readCount;
                                  }
        while (progress < fullBuffer.length);

                                        workingBuffer = fullBuffer;
                                    } else {
                                        workingBuffer = headBuffer;
                                   }

                                    // For example, key 43 with length 20000 leaves 19993 body
                                    // bytes, read in chunks of at most 8192 and collected in the
                                    // stream, so no array of the full announced size is made up
                                    // front.
                                    if (fullMsgLen > workingBuffer.length) {
                                    int bodyRemaining = fullMsgLen - workingBuffer.length;
                                    byte[] bodyChunk = new byte[Math.min(bodyRemaining, 8192)];
                                    ByteArrayOutputStream bodyStream = new ByteArrayOutputStream(bodyChunk.length);

                                    do {
                                         readCount = activeInput.read(bodyChunk, 0, Math.min(bodyChunk.length, bodyRemaining));
                                     if (readCount == -1) {
                                      break;
                                          }

                                          bodyStream.write(bodyChunk, 0, readCount);
                                          bodyRemaining -= readCount;
    }
        while (bodyRemaining > 0);

                                    // A stream that ends in the middle of the body drops the
                                    // partial frame; nothing is queued and the frame loop ends.
                                    if (readCount == -1) {
                                        break;
                                     }

                                    byte[] bodyTail = bodyStream.toByteArray();

      byte[] mergedPayload = new byte[workingBuffer.length + bodyTail.length];
                                 System.arraycopy(workingBuffer, 0, mergedPayload, 0, workingBuffer.length);
                                     System.arraycopy(bodyTail, 0, mergedPayload, workingBuffer.length, bodyTail.length);
                                     workingBuffer = mergedPayload;
        } else {
                                        // The head buffers are reused for the next frame, so a
                                        // frame that fits in the head is queued as a fresh copy; a
                                        // length of 3 with key 42 still queues all 5 head bytes.
                                        byte[] trimmedPayload = new byte[workingBuffer.length];
                           System.arraycopy(workingBuffer, 0, trimmedPayload, 0, workingBuffer.length);
                                  workingBuffer = trimmedPayload;
                                    }
                        }

                           // Frames are added in arrival order, and pollPacket takes them from
                           // index 0.
                           synchronized (this.packets) {
                                     this.packets.addElement(workingBuffer);
                                         BuildFlags.isEnabled();
                                    }

                                 // notify wakes at most one thread waiting on the controller's
                                 // data lock.
                                 synchronized (this.client.getDataLock()) {
                                       this.client.getDataLock().notify();
                                    }
                        }
                 } catch (NullPointerException npe) {
                       BuildFlags.isEnabled();
             } catch (ProtocolException protocolError) {
             BuildFlags.isEnabled();
              ProtocolException.showError(protocolError);
           errorHandled = true;
          } catch (IOException ioe) {
             BuildFlags.isEnabled();

             // An I/O error is shown only while the failing stream is still current and the
             // connection is marked up. A socket already dropped by disconnect or connect fails
             // quietly.
             if (!this.isDisconnected() && activeInput == this.inputStream) {
          ProtocolException.showError(new ProtocolException("Произошла ошибка в/в 120.1"));
                    errorHandled = true;
                }
           } finally {
                // Parks only the socket this pass read from; a socket that has already replaced it
                // is left alone.
                if (activeInput == this.inputStream) {
                   this.socketReady = false;
                 this.parkSocket();
           }
           }

                // Shown only when the last read returned -1, the flag is still false after the
                // finally block and no error has been shown before.
                if (readCount == -1 && !this.isDisconnected() && !errorHandled) {
                  ProtocolException.showError(new ProtocolException("Произошла ошибка в/в 120.3"));
              errorHandled = true;
                }
            }
        } finally {
         // Cleared on exit, so the next accepted socket starts a fresh reader.
         this.ioThread = null;
        }
    }
}
