/*
 * Process-wide cache of record tables keyed by owner id. It is loaded lazily from the "tables"
 * file and written back by saveTables. A lookup that hits returns the cached table or record and
 * calls the listener at once. On a miss the lookup queues the listener and asks a Controller
 * through requestData, and a later storeRecord or notifyTable delivers the data to the queued
 * listeners. Most methods hold the static lock while they touch the maps.
 */
package ru.calbeto.app.data;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.BuildFlags;
import ru.calbeto.file.FileUtils;
import ru.calbeto.support.misc.TextFormat;

public final class TableCache 
{
  private static Object  lock = new Object();
  /**
   * Maps owner id to its Table. It stays null until ensureLoaded or hasTable loads the file.
   */
  private static Hashtable tables;
  /**
   * Maps owner id to the Vector of TableListeners waiting for that whole table.
   */
  private static Hashtable tableListeners = new Hashtable();
  /**
   * Maps owner id to a Hashtable from record key to the Vector of listeners waiting for that
   * record.
   */
  private static Hashtable recordListeners = new Hashtable();

  /**
   * Returns the cached table for the owner, or creates and caches an empty one. width is applied
   * only to a new table; an existing table keeps its own width.
   */
  public static final Table getOrCreateTable( int recordOwner, int width )
  {
    ensureLoaded();
    Table retVal;
    synchronized( lock )
    {
      Integer key = recordOwner;
      if ( !tables.containsKey( key ) )
      {
        retVal = new Table( recordOwner );
        retVal.width = width;
        tables.put( key, retVal );
      }
      else
      {
        retVal = (Table) tables.get( key );
      }
    }
    return retVal;
  }

  /**
   * When checkVersion is true, width works as a version: a cached table whose width differs from
   * version is dropped and fetched again. On a miss the listener is queued, requester.requestData
   * requests the data, and null is returned. requester must then be non-null.
   */
  public static final Table fetchTable( int recordOwner, int version, TableListener tableListener, boolean checkVersion, Controller requester )
  {
    ensureLoaded();
    Table retVal;
    synchronized( lock )
    {
      Integer key = recordOwner;
      if ( tables.containsKey( key ) )
      {
        if ( !checkVersion || ((Table) tables.get( key )).width == version )
        {
          retVal = (Table) tables.get( key );
          // A hit clears every record's state string before the table is handed out.
          if ( retVal.records != null )
          {
            Enumeration iterator = retVal.records.elements();
            while ( iterator.hasMoreElements() )
            {
              ((Record) iterator.nextElement()).state = "";
            }
          }
          if ( tableListener != null )
          {
            tableListener.onTableReceived( (short) recordOwner, retVal );
          }
          // A hit leaves the queue alone, so listeners queued earlier for this owner stay queued.
          return retVal;
        }
        // On a version mismatch the stale table is removed so the request below replaces it. For
        // example, cached width 3 with version 4 is removed and requested again.
        tables.remove( key );
      }
      // Listeners accumulate: a second call made before the data arrives adds a second entry,
      // including the same listener again.
      if ( !tableListeners.containsKey( key ) )
      {
        tableListeners.put( key, new Vector() );
      }
      if ( tableListener != null )
      {
        ((Vector) tableListeners.get( key ) ).addElement( tableListener );
      }
      // requestData runs while the lock is held.
      requester.requestData( recordOwner, "" );
      retVal = null;
    }
    return retVal;
  }

  public static final Table requestTable( int recordOwner, TableListener tableListener )
  {
    // Version check is off, so any cached table is returned as it is; a miss is asked for through
    // the application's service.
    return fetchTable( recordOwner, 0, tableListener, false, BaseApplication.getInstance().getService() );
  }

  /**
   * Looks up a key ignoring case. When checkKind is true, the record's kind must also equal kind,
   * or it counts as a miss. On a hit tableListener is called directly and must be non-null.
   */
  public static final Record fetchRecord( int recordOwner, String key, byte kind, TableListener tableListener, boolean checkKind, Controller requester )
  {
    ensureLoaded();
    Record retVal;
    synchronized( lock )
    {
      Integer tableKey = recordOwner;
      if ( tables.containsKey( tableKey ) )
      {
        retVal = null;
        // Scans the records in order, and the first key match wins.
        Enumeration records = ((Table) tables.get( tableKey )).records.elements();
        while ( records.hasMoreElements() )
        {
          Record record = (Record) records.nextElement();
          if ( record.key.equalsIgnoreCase( key ) )
          {
            retVal = record;
            break;
          }
        }
        // A match whose kind differs while checkKind is set falls through to a request, the same
        // as a miss.
        if ( retVal != null && ( !checkKind || retVal.kind == kind ) )
        {
          tableListener.onRecordReceived( (short) recordOwner, retVal );
          return retVal;
        }
      }
      // Waiting listeners are filed per owner under the exact key string, case included, although
      // lookups ignore case. A wait on "AB" is answered only by storeRecord with "AB", not with
      // "ab".
      if ( !recordListeners.containsKey( tableKey ) )
      {
        recordListeners.put( tableKey, new Hashtable() );
      }
      if ( !((Hashtable) recordListeners.get( tableKey )).containsKey( key ) )
      {
        ((Hashtable) recordListeners.get( tableKey )).put( key, new Vector() );
      }
      if ( tableListener != null )
      {
        ((Vector) ((Hashtable) recordListeners.get( tableKey )).get( key )).addElement( tableListener );
      }
      requester.requestData( recordOwner, key );
      retVal = null;
    }
    return retVal;
  }

  /**
   * Writes every table as a header row followed by one row per record. All rows use the same nine
   * fields that loadTables reads: owner, width, key, kind, value, extra, text, name and state. The
   * whole file is built in memory and saved in one call. An exception is swallowed, and one thrown
   * before saveFile leaves the file unwritten.
   */
  public static final void saveTables()
  {
    synchronized( lock )
    {
      try
      {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream( buffer );
        Enumeration t = tables.keys();
        while ( t.hasMoreElements() )
        {
          Integer recordOwner = (Integer) t.nextElement();
          Table table = (Table) tables.get( recordOwner );
          BuildFlags.isEnabled();
          // The header row has an empty key, zero kind, value and extra, and empty text. On load,
          // that pattern marks the row as a new table.
          output.writeInt( table.id );
          output.writeInt( table.width );
          output.writeUTF( "" );
          output.writeByte( (byte) 0 );
          output.writeInt( 0 );
          output.writeInt( 0 );
          output.writeUTF( "" );
          output.writeUTF( table.name );
          output.writeUTF( "" );
          Enumeration records = table.records.elements();
          while ( records.hasMoreElements() )
          {
            Record record = (Record) records.nextElement();
            // Record rows write 0 for extra and an empty name, and put the record's state last.
            output.writeInt( table.id );
            output.writeInt( table.width );
            output.writeUTF( record.key );
            output.writeByte( record.kind );
            output.writeInt( record.value );
            output.writeInt( 0 );
            output.writeUTF( record.text );
            output.writeUTF( "" );
            output.writeUTF( record.state );
          }
        }
        byte[] data = buffer.toByteArray();
        FileUtils.saveFile( "tables", data );
      }
      catch ( Exception e )
      {
        BuildFlags.isEnabled();
      }
    }
  }

  /**
   * Adds or replaces the record with this key in the owner's table, creating the table if needed.
   * It then hands the new record to every listener waiting on that exact key and drops that wait
   * list.
   */
  public static final void storeRecord( int recordOwner, String key, String text, byte kind, int value, int extra, String state )
  {
    ensureLoaded();
    synchronized( lock )
    {
      Integer tableKey;
      Table table;
      Record stored;
      Record create;
      tableKey = recordOwner;
      if ( !tables.containsKey( tableKey ) )
      {
        // A table created here keeps width 0 and an empty name.
        table = new Table( recordOwner );
        tables.put( tableKey, table );
      }
      else
      {
        table = (Table) tables.get( tableKey );
      }
      // Records compare by key alone, ignoring case, so this probe with dummy fields finds any old
      // record with the same key. Storing "ab" removes a cached "AB".
      stored = new Record( key, (byte) 0, "", 0, 0, "" );
      if ( table.records.contains( stored ) )
      {
        table.records.removeElement( stored );
      }
      create = new Record( key, kind, text, value, extra, state );
      // removeElement drops only the first match, so this second check removes one more copy if
      // the Vector held two.
      if ( table.records.contains( create ) )
      {
        table.records.removeElement( create );
        BuildFlags.isEnabled();
      }
      // The new record is appended at the end of the Vector.
      table.records.addElement( create );
      if ( recordListeners.containsKey( tableKey ) && ((Hashtable) recordListeners.get( tableKey )).containsKey( key ) )
      {
        Enumeration listeners = ((Vector) ((Hashtable) recordListeners.get( tableKey )).get( key )).elements();
        while ( listeners.hasMoreElements() )
        {
          ((TableListener) listeners.nextElement()).onRecordReceived( tableKey.shortValue(), create );
        }
        ((Hashtable) recordListeners.get( tableKey )).remove( key );
      }
    }
  }

  /**
   * The null check runs without the lock; loadTables takes the lock itself. The result is true for
   * any cached table for the owner, even an empty one.
   */
  public static final boolean hasTable( int recordOwner )
  {
    if ( tables == null )
    {
      loadTables();
    }
    return tables == null ? false : tables.containsKey(recordOwner);
  }

  /**
   * Running under the lock means only the first caller loads. loadTables re-enters the same lock,
   * which Java allows, and replaces this map with its own.
   */
  private static void ensureLoaded()
  {
    synchronized( lock )
    {
      if ( tables == null )
      {
        tables = new Hashtable();
        loadTables();
      }
    }
  }

  /**
   * Calls each listener that fetchTable queued, passing the current cached table, which is null if
   * none is cached. It runs without the lock and keeps the queue, so a later call notifies the
   * same listeners again. The int is boxed to Integer, which matches how the keys are stored.
   */
  public static final void notifyTable( int recordOwner )
  {
    if ( tableListeners.containsKey( recordOwner ) )
    {
      Enumeration listeners = ( (Vector) tableListeners.get( recordOwner )).elements();
      while ( listeners.hasMoreElements() )
      {
        ((TableListener) listeners.nextElement()).onTableReceived( (short) recordOwner, (Table) tables.get( recordOwner) );
      }
    }
  }

  /**
   * Rebuilds tables from the "tables" file. A row starts a new table, with its width and name,
   * when its owner has not been seen yet, the id is positive, key and text are empty, and kind and
   * value are zero. Any other row becomes a record in its owner's table. For owner 5, the header
   * row creates table 5, and any later header-like row for owner 5 is stored as a record with an
   * empty key.
   */
  private static void loadTables()
  {
    synchronized( lock )
    {
      DataInputStream input = null;
      try
      {
        // Starts from a fresh map, so anything cached before is discarded.
        tables = new Hashtable();
        input = new DataInputStream( FileUtils.openInput( "tables" ) );
        while ( input.available() > 0 )
        {
          Integer recordOwner = input.readInt();
          Integer tableWidth = input.readInt();
          String recordKey = input.readUTF();
          byte recordKind = input.readByte();
          Integer recordValue = input.readInt();
          Integer recordExtra = input.readInt();
          String recordText = input.readUTF();
          String tableName = input.readUTF();
          // State is read to advance the stream, but each loaded record starts with an empty
          // state.
          String recordState = "" + input.readUTF();
          BuildFlags.isEnabled();
          // a row without record data describes a new table
          if ( tables.containsKey( recordOwner ) ||
               recordOwner.intValue() <= 0 ||
               !TextFormat.isNullOrEmpty( recordKey ) ||
               recordKind != 0 ||
               recordValue.intValue() != 0 ||
               !TextFormat.isNullOrEmpty( recordText ) )
          {
            Table table = (Table) tables.get( recordOwner );
            Record record = new Record( recordKey, recordKind, recordText, recordValue.intValue(), recordExtra.intValue(), "" );
            // A repeated key removes the earlier record and appends the new one, so the later row
            // wins.
            if ( table.records.contains( record ) )
            {
              table.records.removeElement( record );
              BuildFlags.isEnabled();
            }
            table.records.addElement( record );
          }
          else
          {
            Table table = new Table( recordOwner.intValue() );
            table.width = tableWidth.intValue();
            table.name = tableName;
            tables.put( recordOwner, table );
          }
        }
      }
      catch ( Exception e )
      {
        // Any exception, including reaching the end of the stream early, stops loading and keeps
        // the tables read so far.
        e.printStackTrace();
      }
      finally
      {
        try
        {
          // If opening the file failed, input is still null and this close throws, which the catch
          // below absorbs.
          input.close();
        }
        catch ( Exception e )
        {
          BuildFlags.isEnabled();
        }
      }
    }
  }
}
