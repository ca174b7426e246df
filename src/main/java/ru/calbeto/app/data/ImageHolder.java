/*
 * Holds one image's type byte, raw bytes and an optional decoded Bitmap. Its flags start at zero.
 */
package ru.calbeto.app.data;

import android.graphics.Bitmap;

public final class ImageHolder 
{
  public byte type;
  public byte flags;
  public byte[] data;
  public Bitmap bitmap;
  
  public ImageHolder( byte type, byte[] data )
  {
    this.flags = 0;
    this.data = data;
    this.type = type;
  }
}
