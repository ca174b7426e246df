/*
 * Packs values into big-endian byte records, reads them back, and rounds doubles to a step. Every
 * pack*Field method and packIntPair writes a two-byte id, a two-byte payload length and then the
 * payload. sliceField, unpackPayload and the read*Field helpers take records of that shape apart,
 * while readStringField reads the id-less length-prefixed form that packUtf8String writes. Strings
 * go through DataOutputStream's modified UTF-8 with its length prefix stripped, falling back to
 * windows-1251. Instances hold a row's views for ImageCommentAdapter.
 */
package ru.calbeto.app;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Класс для выполнения низкоуровневых операций: преобразований байтовых массивов различных типов в строки и наоборот,
 * упаковки полей в байтовые массивы, округления и т.п.
 * Экземпляр класса хранит элементы строки списка изображений с комментариями.
 */

public
class BinaryUtils {
	/**
	 * These are looked up once when ImageCommentAdapter inflates a row and are kept as the row's
	 * tag, so a recycled row reuses them instead of searching its layout again.
	 */
	ImageView imageView;
	TextView commentView;
	Button removeButton;
	Button changeButton;


	public static byte readByteAt(byte[] data, int offset)
	{
		return data[offset];
	}

	/**
	 * Округление double value до шага step скалированным методом mode.
	 * @param value значение, которое нужно округлить
	 * @param step шаг для округления
	 * @param mode метод округления (0 - к ближайшему чётному, 1 - вверх, 2 - вниз)
	 * @return округленное значение
	 */

	public static double roundToStep(double value, double step, int mode)
	{
		double x = value; // новое значение которое будет возвращено

		Double v = new Double(value);

		// A fractional step becomes a negative count of decimals. count is how many times value is
		// multiplied by 10, starting at 1, before its integer part becomes nonzero: 0.05 gives 0.5
		// and then 5, so count is 2 and step is -2.
		if (step > 0 && step < 1)
		{
			// оперируем целыми, поэтому поднимаем до единицы
			int count = 1;
			int divisor = 10;
			while (new Double(value * divisor).intValue() == 0 && divisor < Integer.MAX_VALUE)
			{
				count++;
				// If the next divisor would pass Integer.MAX_VALUE, count and step become 0, no
				// branch below matches and value is returned unchanged. This happens for a value
				// of 0.
				if ((long) divisor*10>Integer.MAX_VALUE)
				{
					count = 0;
					break;
				}
				divisor *= 10;
			}

			step = -1*count;
		}

		Double s = new Double(step);
				
		// whole is the number of full steps in the truncated value, and remain is the truncated
		// excess. For value 8 and step 5, whole is 1 and remain is 3, so mode 0 gives
		// 5*(1+roundHalfEven(0.6)) = 10, mode 1 gives 10 and mode 2 gives 5.
		if (step>1)
		{
			// 1. опредеоняем количество полных шагов step
			long whole = v.longValue()/s.longValue();
			// 2. опреджеляем остаток от деления
			long remain = new Double(1l*value-1l*whole*s.longValue()).longValue();
			// значение кратное step не изменяется
			if (remain == 0)
			{
				x = (value > step/2) ? value : 0;
			}
			else
			{

				switch (mode)
				{
				case 0:
					x = step * (whole+roundHalfEven(new Double(remain).doubleValue()/step));
					break;
				case 1:
					x = step * (whole + 1);
					break;
				case 2:
					x = step * (whole);
					break;
				}  

			}     				
		}
		else if (s.intValue() == 1)
		{

			// This branch is reached only for a step of exactly 1, since larger steps take the
			// branch above and fractional ones have been made negative.
			switch (mode)
			{
			case 0:
				x = new Double(roundHalfEven(value)).doubleValue();
				break;
			case 1:
				x = Math.ceil(value);
				break;
			case 2:
				x = Math.floor(value);
				break;
			}                 			
		}

		else if (step < 0l)
		{
			// A negative step gives the number of decimal places, so -2 rounds to hundredths.
			x = roundScaled(value, new Double(Math.abs(step)).longValue(), mode);			
		}

		return x;
	}


	/**
	 * Метод округления заданно значения с учетом округления (0 - к ближайшему чётному, 1 - вверх, 2 - вниз)
	 * и количеством знаков после запятой
	 */

	private static double roundScaled(double value, long step, int mode)
	{
		double x = value;
		long d = 1;

		// нужно поднять до целого
		for (int i=0;i<step;i++)
		{
			d *= 10;
		} 
		try  
		{
			// d is 10 to the power step, which turns the task into whole-number rounding: 3.14159
			// with step 2 and mode 0 becomes 314.159, rounds to 314 and is divided back to 3.14.
			x = roundToStep(value*d, 1, mode)/d;
		}
		catch(Exception e)
		{

		}

		return x;
	}



	/**
	 * Метод округления double Х по правилу банковского округления:
	 * - целая часть числа без изменений
	 * - десятичная часть круглится к ближайшему ЧЕТНОМУ числу
	 */

	public static long roundHalfEven(double value)
	{
		double floor = Math.floor(value);
		double frac = value-floor;
		double increment;
		// A fraction above one half rounds up. An exact half rounds up only when floor is odd, so
		// 2.5 gives 2, 3.5 gives 4, and -2.5 (floor -3, odd) gives -2.
		if (frac>0.5 || (!(frac<0.5) && floor % 2 != 0))
			increment = 1d;
		else
			increment = 0d;
		return new Double(floor + increment).longValue();
	}

	public static String encodeBase64(byte[] data)
	{
		final String itoa64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
		int l = data.length;
		// Each started group of three input bytes yields four characters, so 4 bytes give
		// ((4+2)/3)*4 = 8.
		char[] out = new char[((l+2)/3)*4];
		for (int i=0,index=0; i<l; i+=3, index+=4)
		{
			boolean quad = false;
			boolean trip = false;

			int val = (0xff & (int) data[i]);
			val<<=8;
			if ((i+1) < l)
			{
				val |= (0xff & (int) data[i+1]);
				trip= true;
			}
			val<<=8;
			if ((i+2) < l)
			{
				val |= (0xff & (int) data[i+2]);
				quad = true;
			}
			// An absent input byte is shown by the padding character at alphabet index 64. A lone
			// trailing byte fills out[index] and out[index+1] and pads the last two.
			out[index+3] = itoa64.charAt((quad? (val & 0x3F): 64));
			val>>=6;
			out[index+2] = itoa64.charAt((trip? (val & 0x3F):64));
			val>>=6;
			out[index+1] = itoa64.charAt(val & 0x3F);
			val>>=6;
			out[index+0] = itoa64.charAt(val & 0x3F);
		}

		return new String(out);
	}


      public static String readUtfString(byte[] data, int offset, int length, boolean readUtf)
      {
  	    String utfText;

  	    if (data.length < offset+length)
  	    	return null;
  	    else
  	    {
  	    	int correctLength = length;
  	    	// Trailing zero bytes inside the range are dropped, so {0x41, 0x42, 0, 0} with length
  	    	// 4 is read as two bytes.
  	    	for (int i=length;i>0;i--)
  		       {
  		       if (data[offset+i-1] == 0)
  			    	correctLength--;
  		       else
  		    	   break;
  		       }
  	    	length = correctLength;

  	    	// When readUtf is false, or decoding throws, the bytes are decoded with the platform
  	    	// default charset instead.
  	    	if (readUtf)
  	    	{
  	    		try {
  	    	         
  	    	      //получение строки в кодировке UTF-8
  	    		  byte[] bytes = new byte[length + 2];
  	    		  // readUTF expects the two-byte big-endian length that writeUTF puts first, so
  	    		  // one is prepended here.
  	    		  BinaryUtils.writeShort(bytes, 0, length);
          	      System.arraycopy(data, offset, bytes, 2, length);
          	      DataInputStream ds = new DataInputStream(new ByteArrayInputStream(bytes));
          	      utfText = ds.readUTF();
          	      return utfText;
  	    		}
  	    		catch(Exception e)
  	    		{
  	    			e.printStackTrace();
  	    		}
  	    	}
  	    	// если чтение в UTF-8 не удалось вернем просто строку
  		    utfText = new String(data, offset, length);
  		    
  	    }

  	    return utfText;
      }
      
      // Перекодировка кириллических символов строки в однобайтовую кодировку windows-1251
      public static byte[] encodeCp1251(String str)
      {
    	  // windows-1251 gives one byte per character, so character i is written to byte i.
    	  byte[] bytes = str.getBytes(Charset.forName("windows-1251"));
    	  // Each listed letter, and each letter in the А..я range, gets a fixed byte that
    	  // overrides what getBytes produced. All other characters keep the byte from getBytes.
    	  for (int i=0;i<str.length();i++)
    	  {
    		  int ch = str.charAt(i);
    		  switch (ch)
    		  {
    		  case 1025: // Ё
    			  bytes[i] = -88;
    			  break;
    		  case 1028: // Є
    			  bytes[i] = -86;
    			  break;
    		  case 1030: // І
    			  bytes[i] = -78;
    			  break;
    		  case 1031: // Ї
    			  bytes[i] = -81;
    			  break;
    		  case 1105: // ё
    			  bytes[i] = -72;
    			  break;
    		  case 1108: // є
    			  bytes[i] = -70;
    			  break;
    		  case 1110: // і
    			  bytes[i] = -77;
    			  break;
    		  case 1111: // ї
    			  bytes[i] = -65;
    			  break;
    		  case 1168: // Ґ
    			  bytes[i] = -91;
    			  break;
    		  case 1169: // ґ
    			  bytes[i] = -76;
    			  break;
    		  default:
    			  // А..я
    			  if (ch >= 1040 && ch <= 1103)
    				  bytes[i] = (byte) (ch - 1040 + 192);
    			  break;
    		  }
    	  }
    	  return bytes;
      }
      
      public static byte[] toUtf8Bytes(String str, boolean forceASCII)
      {
    	  byte[] bytes;
    	  try
    	  {
    	    ByteArrayOutputStream baos = new ByteArrayOutputStream();          
    	    // writeUTF puts a two-byte length before the modified UTF-8, and that length is cut
    	    // off here.
    	    new DataOutputStream(baos).writeUTF(str);          
    	    byte[] intermediate = baos.toByteArray();
    	    bytes = new byte[intermediate.length - 2];
    	    System.arraycopy(intermediate, 2, bytes, 0, intermediate.length - 2);
    	    
    	  }
    	  catch(Exception ex)
    	  {
    		 // writeUTF throws, for example, when the encoding exceeds 65535 bytes. The string is
    		 // then encoded as windows-1251.
    		 ex.printStackTrace();
    		 bytes = BinaryUtils.encodeCp1251(str);
    	  }

    	  
    	  return bytes;
      }

      public static String readUtfStringAll(byte[] data, boolean readUtf)
      {
  	    return readUtfString(data, 0, data.length, true);
      }      
      
      /**
       * Функция для исключения из вектора идентификаторов ошибок неизвестных кодов
       */
 	  public static Vector filterKnownIds(int[] invalidCodes)
 	  {
 		Vector res = new Vector();
 		 
 		// A null array gives an empty Vector. Zero codes and codes the application does not allow
 		// are dropped; the rest keep their order and duplicates, boxed as Integer.
 		if (invalidCodes != null)
 		{
  		  BaseApplication thisApp = BaseApplication.getInstance();
  		  for (int i=0;i<invalidCodes.length;i++)
  		  {
  			 int n = invalidCodes[i]; 
  			 if (n != 0 && thisApp.isCodeAllowed(n))
  				res.addElement(n); 
  		  }
  		  
 		}
 		return res;
 	  }
 	  
   // Функция записи 2-х байтового слова в массив
  public static void writeShort(byte[] buf, int offset, int data)
  {
  	// The high byte is written first, and only the low 16 bits are kept: 0x12345 writes 0x23 and
  	// then 0x45.
  	buf[offset] = (byte) (data>>8);
  	buf[offset+1] = (byte) data;
  }
  
   // Функция записи 8-ми байтового слова в массив
  public static void writeLong(byte t[], int ofs, long v)
  {
	  t[ofs] = (byte)(int)(v >> 56 & 255L);
	  t[ofs + 1] = (byte)(int)(v >> 48 & 255L);
	  t[ofs + 2] = (byte)(int)(v >> 40 & 255L);
	  t[ofs + 3] = (byte)(int)(v >> 32 & 255L);
	  t[ofs + 4] = (byte)(int)(v >> 24 & 255L);
	  t[ofs + 5] = (byte)(int)(v >> 16 & 255L);
	  t[ofs + 6] = (byte)(int)(v >> 8 & 255L);
	  t[ofs + 7] = (byte)(int)(v & 255L);
  }

  public static void writeInt(byte t[], int ofs, long v)
  {
	  t[ofs] = (byte)(int)(v >> 24 & 0xffL);
	  t[ofs + 1] = (byte)(int)(v >> 16 & 0xffL);
	  t[ofs + 2] = (byte)(int)(v >> 8 & 0xffL);
	  t[ofs + 3] = (byte)(int)(v & 0xffL);
  }
  
  
    public static boolean approxEquals(double a, double b)
    {
    	// The tolerance is absolute, so 1.000001 equals 1.0, while 100000.0 and 100000.1 do not.
    	double e = 0.00001;
    	return (Math.abs(a-b)<e);
         
    }
 public static byte[] shortToBytes(int v)
  {
	  byte[] res = new byte[2];
	  writeShort(res, 0, v);
	  return res;
  }
  public static byte[] packByteField(int id, byte value)
  {
	  byte[] res = new byte[5];
	  writeShort(res, 0, id);
	  writeShort(res, 2, 1);
	  res[4] = value;
	  return res;
  }
  public static byte[] packDoubleField(int id, double value)
  {
  	  byte[] res = new byte[12];
  	  writeShort(res, 0, id);
  	  writeShort(res, 2, 8);
	  // The payload is the IEEE 754 bit pattern, which readDoubleField reads back.
	  writeLong(res, 4, Double.doubleToLongBits(value));
	  return res;
  }
  public static byte[] packIntField(int id, int value)
  {
	  byte[] res = new byte[8];
	  writeShort(res, 0, id);
	  writeShort(res, 2, 4);
	  writeInt(res, 4, value);
	  return res;
  }
  public static byte[] packLongField(int id, long value)
  {
	  byte[] res = new byte[12];
	  writeShort(res, 0, id);
	  writeShort(res, 2, 8);
	  writeLong(res, 4, value);
	  return res;
  }
  public static byte[] packStringField(int id, String s)
  {
	  byte[] utf8 = toUtf8Bytes(s, true);
	  byte[] strBytes = new byte[utf8.length+4];
	  BinaryUtils.writeShort(strBytes, 0, id);
	  // The length counts encoded bytes, not characters: two Cyrillic letters take four bytes.
	  BinaryUtils.writeShort(strBytes, 2, utf8.length);
	  System.arraycopy(utf8, 0, strBytes, 4, utf8.length);
	  return strBytes;
  }
  public static byte[] packBytesField(int id, byte[] data)
  {
	  byte[] blob = new byte[data.length+4];
	  BinaryUtils.writeShort(blob, 0, id);
	  BinaryUtils.writeShort(blob, 2, data.length);
	  System.arraycopy(data, 0, blob, 4, data.length);
	  return blob;
  }
  
  
  public static int[] splitDateTime(long z)
  {
  	
  	 Calendar c = Calendar.getInstance();
  	 c.setTime(new Date(z));
  	 // The fields run from seconds to year in the default time zone. MONTH counts from 0.
  	 return new int[] {c.get(Calendar.SECOND),
  	                   c.get(Calendar.MINUTE),
  	                   c.get(Calendar.HOUR_OF_DAY),
  	                   c.get(Calendar.DAY_OF_MONTH),
  	                   c.get(Calendar.MONTH),
  	                   c.get(Calendar.YEAR)};
  }
  //    0     Идентификатор Код 2 байта (целочисленное, знаковое).
  //    2      Длина поля Длина 2 байта (целочисленное, знаковое).
  //    4     Данные поля Данные переменной длины
  public static int readShortAt(byte[] data, int offset)
  {
  	// Masking makes the result unsigned: bytes 0xFF and 0xFE give 65534, not -2.
  	int b0 = (data[offset] << 8) & 0xff00;
  	int b1 = data[offset+1] & 0xff;
  	return b0 | b1;  
  }
  public static int readIntAt(byte[] data, int offset)
  {
  	// Only the first byte keeps its sign, so the result is a signed 32-bit value.
  	int b0 = data[offset] << 24  & ~0x00ffffff;
  	int b1 = data[offset+1] << 16 & 0x00ff0000;
  	int b2 = data[offset+2] << 8 & 0x0000ff00;
  	int b3 = data[offset+3] & 0x000000ff;
  	return b0 | b1 | b2 | b3;  
  }  
  
  public static long readLongAt(byte[] data, int offset)
  {
	    // Each byte is masked to 0..255 before widening, so negative bytes do not spread ones into
	    // higher positions.
	    long b0 = (long) (data[offset] & 0xff) << 56;
		long b1 = (long) (data[offset+1] & 0xff) << 48;
		long b2 = (long) (data[offset+2] & 0xff) << 40;
		long b3 = (long) (data[offset+3] & 0xff) << 32;
		long b4 = (long) (data[offset+4] & 0xff) << 24 & ~0x00ffffffL;
		long b5 = (long) (data[offset+5] & 0xff) << 16 & 0x00ff0000L;
		long b6 = (long) (data[offset+6] & 0xff) << 8 & 0x0000ff00L;
		long b7 = data[offset+7] & 0xff & 0x000000ffL;
		return b0 | b1 | b2 | b3 | b4 | b5 | b6 | b7;

  }
  
  public static double readDoubleAt(byte[] binData, int offset)
  {
        return Double.longBitsToDouble(readLongAt(binData, offset));
  }
  public static double readDoubleField(byte[] binData)
  {
        // The read skips the four-byte id and length header, which pairs it with packDoubleField.
        return Double.longBitsToDouble(readLongAt(binData, 4));
  }  
  public static String readStringField(byte[] data, int i)
  {
  	// A two-byte length is expected at i, followed by that many bytes. The result is null when
  	// either part runs past data, and an empty string when the length is 0.
  	if (i < 0 || i + 2 > data.length)
  		return null;
  	int n = readShortAt(data, i);
  	if (n == 0)
  		return "";
  	if (i + 2 + n > data.length)
  		return null;
  	byte[] buf = new byte[n];
  	System.arraycopy(data, i+2, buf, 0, buf.length);
  	return readUtfStringAll(buf, true);
  }
  
  /**
   * Отрезок поля DATA из массива BINDATA, начиная с индекса OFS
   */
  public static byte[] sliceField(byte[] binData, int ofs)
  {
  	byte[] data = null;
  	// The whole record at ofs is returned, header included. A 10-byte array whose record at 0
  	// declares 8 payload bytes would need 12 bytes, so it gives null.
  	if (ofs >= 0 && ofs + 4 <= binData.length)
  	{
  	  int l = readShortAt(binData, ofs+2);
  	  if (ofs + 4 + l <= binData.length)
  	  {
  	    data = new byte[4+l];
  	    System.arraycopy(binData, ofs, data, 0, data.length);
  	  }
  	}
  	return data;
  } 
  
  /**
   * Выделяет массив байтов-данных поля
   */
  
  public static byte[] unpackPayload(byte[] binData)
  {
  	if (binData.length < 4)
  		return new byte[0];
  	// The declared length is clamped to the bytes present, so a truncated record yields a shorter
  	// payload.
  	int l = Math.min(readShortAt(binData, 2), binData.length - 4);
  	byte[] byteBuf = new byte[l];
  	System.arraycopy(binData, 4, byteBuf, 0, byteBuf.length);
  	return byteBuf;
  	  
  }  
  
  public static byte[] packIntPair(int key, int value) 
  {
		byte[] res = new byte[6];
		BinaryUtils.writeShort(res, 0, key);
		// The value after the header is 16 bits, so value keeps only its low 16 bits.
		BinaryUtils.writeShort(res, 2, 2);
		BinaryUtils.writeShort(res, 4, value);
		return res;
  }
  
  public static boolean readBooleanField(byte[] binData)
  {
  	// Only a payload byte of exactly 1 counts as true, and binData needs at least five bytes.
  	return binData[4] == (byte) 1;
  	
  }  
  
  public static byte[] longToBytes(long t)
  {
      byte[] res = new byte[8];
      writeLong(res, 0, t);	
      return res;
  }
  
  
  
  /**
   * Метод возвращает int значение в виде 4 байт (старший байт первым)
   **/
	public static byte[] intToBytes(int t)
	{
		byte[] res = new byte[4];
		writeInt(res, 0, t);
		return res;
	}
	
	/**
	 * Функция для кодирования строки в utf-8 с записью длины массива байт
	 * @param str строка
	 * @return byte[]
	 */	
	public static byte[] packUtf8String(String str)
	{
          byte[] utf8 = toUtf8Bytes(str, true);
          byte[] strBytes = new byte[utf8.length+2]; 
          // Unlike packStringField there is no id here, only the length, which readStringField
          // reads back.
          writeShort(strBytes, 0, utf8.length);
          System.arraycopy(utf8, 0, strBytes, 2, utf8.length);
          return strBytes;
	}
	
	
	public static byte[] concatArrays(final byte[][] subArrays)
	{
		byte[] result;
		if (subArrays == null || subArrays.length == 0)
		{
			result = new byte[0];
		}
		else
		{   		   
		        // The first pass sums the lengths so the result is allocated once, and the second
		        // pass copies in order. Null entries are skipped in both passes.
		        int count = 0;
		   		for (int i=0;i<subArrays.length;i++)
		   		{
		   			if (subArrays[i]!=null)
		   			  count += subArrays[i].length;
		   		}   	
		   		result = new byte[count];
		   		count = 0;
		   		for (int i=0;i<subArrays.length;i++)
		   		{
		   			if (subArrays[i]!=null)
		   			{
		   			  System.arraycopy(subArrays[i], 0, result, count, subArrays[i].length);
		   			  count += subArrays[i].length;
		   			}
		   		}
   	
		}
		return result; 
	}
	
  public static boolean isSeparatorChar(int ch)
  {
  	return (ch & 0xff) == 0x0a  || (ch & 0xff) == 48 || (ch & 0xff) == 32 ||
  	(40 <= (ch & 0xff) && (ch & 0xff) <= 47) ||
   (0x65 <= (ch & 0xff) && (ch & 0xff) <= 0x96);
  }
  
  
  
}
