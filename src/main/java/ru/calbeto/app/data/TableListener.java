/*
 * Callbacks TableCache makes when a requested table or record becomes available.
 */
package ru.calbeto.app.data;

public interface TableListener 
{
  void onTableReceived( short tableId, Table table );
  
  void onRecordReceived( short tableId, Record record );
}
