/*
 * One cached table row. Equality uses only the key, ignoring case, so a Vector's contains and
 * removeElement find a row by its key alone.
 */
package ru.calbeto.app.data;

public final class Record 
{
  public String text;
  public String key;
  public byte kind;
  public int extra;
  public int value;
  public String state;

  public Record()
  {
    // Defaults are empty strings and zeros, so key and text are never null.
    this( "", (byte) 0, "", 0, 0, "" );
  }
  
  public Record( String key, byte type, String text, int value, int extra, String state )
  {
    this.key = key;
    this.kind = type;
    this.text = text;
    this.value = value;
    this.extra = extra;
    this.state = state;
  }

  @Override
  public final boolean equals( Object other )
  {
    return other != null && 
           other instanceof Record &&
           ((Record) other).key.equalsIgnoreCase( key );
  }

  @Override
  public final int hashCode()
  {
    return key.hashCode();
  } 
}
