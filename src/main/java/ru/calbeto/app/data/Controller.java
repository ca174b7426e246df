/*
 * Declares, without implementing them, the operations that screens call on the app's central
 * controller. These cover screen models and the screen stack, titles, messages and notices, packet
 * sending and connection state, themes, phone calls, location and GPS checks, and data requests.
 * Callers depend only on these signatures.
 */
package ru.calbeto.app.data;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.app.Action;
import ru.calbeto.app.ScreenView;
import ru.calbeto.app.listener.PairListener;
import ru.calbeto.app.controller.AppViewController;
import ru.calbeto.app.controller.ScreenState;
import ru.calbeto.app.controller.ScreenStack;
import ru.calbeto.connection.ConnectionListener;
import ru.calbeto.connection.packet.ErrorListener;
import ru.calbeto.connection.packet.Packet;
import ru.calbeto.connection.packet.PacketListener;

/**
 * Callbacks that screens implement. TableCache calls only requestData on it, to ask for a table or a
 * record that is not cached yet.
 */
public interface Controller 
{
  boolean isGpsEnabled();
  
  boolean isLocationPermitted();

  void setTitle( String address );

  void showNotice( String text );

  void setServiceClient( ScreenView client );

  ScreenView getServiceClient();

  /**
   * Screen models are ScreenState objects. The stack as a whole is a ScreenStack, passed in
   * through setState and returned by getState.
   */
  void addModel( ScreenState model );

  void pushModel( ScreenState model, String name );

  void removeModel( ScreenState model );

  void setState( ScreenStack state );

  ScreenStack getState();

  ScreenState getTopPresentation();

  void addListener( PairListener listener );

  void removeListener( PairListener listener );

  void addConnectionListener( ConnectionListener listener );

  void setEnabledFlag( boolean enabled );

  /**
   * Unlike setEnabledFlag, this method also takes an ErrorListener.
   */
  void setEnabledWith( boolean enabled, ErrorListener listener );

  boolean isReady();

  void setActive( boolean active );

  void requestScreen( int id );

  void setVisibleFlag( boolean visible );

  boolean isOpen();

  void onCameraResult( boolean taken );

  void reset();

  void onDialogAnswer( int dialogId, int answer );

  void showSizedMessage( String title, String message );

  void showMessage( String title, String message );

  void showNotice( String title, String text, int delayMs );

  void broadcast( String category, String action, String extra );

  Class getType();

  Object getDataLock();

  void onResourcesReceived( Vector entries );

  void startInspection( Vector photos, long requestId, int orderId, int timeoutMinutes, int mode, int extra, int inspectionType, int inspectionCode, Hashtable params );

  /**
   * Packet here is the connection package's type, not the Packet class declared in this package.
   * The four sending methods are a plain send, a waiting send, a waiting send with a text, and a
   * send with a PacketListener.
   */
  void sendPacketWaiting( Packet packet );

  void sendPacketWaiting( Packet packet, String waitText );

  void sendPacketNotifying( Packet packet, PacketListener listener );

  void onConnectionConfirmed( Packet packet );

  void disconnectWithMessage( Packet packet );

  void sendPacket( Packet packet );

  void changeTheme( int theme );

  /**
   * setItems takes a raw Vector and enqueueMessage takes a raw ArrayList, so the compiler does not
   * check their element types.
   */
  void setItems( Vector items );

  void enqueueMessage( ArrayList images );

  /**
   * TableCache passes the table owner id as tableId. The key is a record key, or an empty string
   * when the whole table is wanted.
   */
  void requestData( int tableId, String key );

  void runOnScreen( Action action );

  void connect();

  void setLabel( String message );

  void callPhone( String number );

  void setHint( String hint );

  void applyTheme( int theme );

  void showNotification( int state );

  String getText();

  void startUpdate();

  boolean clearActivity();

  void onSocketOpened();

  void onConnectFailed();

  void dropConnection();

  void disconnect();

  void finish();

  void updatePresentation();

  void clearPresentation();

  void dismissGpsAlert();

  void pushStatus();

  void resetState();

  void requestLocation();

  boolean isEmpty();

  boolean isSelected( int code );

  boolean checkItem( AppViewController controller, int code );

  void askExit();

  void scrollToEnd();
  
  void refreshAll();
  
  void dismiss();
  
  void callPhoneLater( String number );
  
  void showError( String error );
  
  void checkGps();

  boolean isOnline();

  boolean isLocationAvailable();
}
