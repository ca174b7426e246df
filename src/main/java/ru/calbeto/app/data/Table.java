/*
 * A cached table: its id, its name, a width that TableCache compares as a version, and its Record
 * rows.
 */
package ru.calbeto.app.data;

import java.util.Vector;

public final class Table 
{
  public String name;
  public int id;
  public int width;
  public Vector records;
  
  public Table( int id )
  {
    this.id = id;
    this.records = new Vector();
    this.name = "";
  }
}
