/*
 * Decodes an element of a form. Each key 3 field becomes one typed parameter (integer, double,
 * integer with double, or integer with text) appended to entries. Keys 4 and 5 are consumed
 * without keeping anything, and all other keys go to BaseMessage. Variable-length parts are
 * bounds-checked through copyField, which throws ProtocolException.
 */
package ru.calbeto.taxi.driver.packet;

import java.util.Vector;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.app.DoubleParamValue;
import ru.calbeto.app.NumericParamValue;
import ru.calbeto.app.ParamValue;
import ru.calbeto.app.TextParamValue;
import ru.calbeto.connection.packet.ProtocolException;

/** Элемент на форме */
public final class ItemPacket extends BaseMessage
{
    /** Параметры */
    private Vector entries;
   
    public ItemPacket(byte[] in)
    {
        super(in);
    }

    /** Скопировать часть поля с проверкой границ */
    private static byte[] copyField(final byte[] in, final int from, final int len)
    {
        if (len < 0 || from < 0 || from > in.length - len)
            throw new ProtocolException("Некорректная длина поля: " + len);
        final byte[] out = new byte[len];
        System.arraycopy(in, from, out, 0, len);
        return out;
    }
  
    /** Разобрать поле */
    @Override
    protected final void parseField(int k, final byte[] in)
    {
        // Created on the first field of any key, so entries is non-null once any field has been
        // parsed.
        if (entries == null) entries = new Vector();
        switch (k)
        {
            case 4:
                // The text is decoded and dropped; the copy still throws ProtocolException if the
                // length at offset 2 runs past the field.
                byte[] aux = copyField(in, 4, BinaryUtils.readShortAt(in, 2));
                BinaryUtils.readUtfStringAll(aux, true);
                break;
                
            case 5:  
                break;
         
            // Данные: тип, тег, имя и значение
            case 3:
                final byte type = BinaryUtils.readByteAt(in, 4);
                final int tag = BinaryUtils.readIntAt(in, 5);
                // Layout: type byte at 4, tag int at 5 to 8, name length at 9, name from 11, then
                // the value at 11 plus the name length; a 3-byte name puts the value at 14.
                int offs = 9;
                final int len = BinaryUtils.readShortAt(in, offs);
                byte[] aux2 = copyField(in, offs + 2, len);
                final String name = BinaryUtils.readUtfStringAll(aux2, true);
                offs += 2 + len;
                ParamValue param;
                
                switch (type)
                {
                    case 0:
                    {
                        final int intValue = BinaryUtils.readIntAt(in, offs);
                        param = new NumericParamValue(tag, type, name, intValue);
                        break;
                    }
				
                    case 1:
                    {
                        // The 8 bytes are read as a long and reinterpreted bit for bit as a
                        // double.
                        double fValue = Double.longBitsToDouble(BinaryUtils.readLongAt(in, offs));
                        param = new NumericParamValue(tag, type, name, fValue);
                        break;
                    }
				
                    case 2:
                    {
                        // Type 2 is an int followed directly by an 8-byte double, so the double
                        // starts 4 bytes later.
                        final int intValue = BinaryUtils.readIntAt(in, offs); offs += 4;
                        final double price = Double.longBitsToDouble(BinaryUtils.readLongAt(in, offs));
                        param = new DoubleParamValue(tag, type, name, intValue, price);
                        break;
                    }
				
                    case 3:
                    {
                        final int intValue = BinaryUtils.readIntAt(in, offs); offs += 4;
                        // The text takes every byte left in the field after the integer, with no
                        // length prefix of its own.
                        final String s = BinaryUtils.readUtfString(in, offs, in.length - offs, true);
                        param = new TextParamValue(tag, type, name, intValue, s);
                        break;
                    }
			
                    default:
                        // Thrown before addElement, so an unsupported type leaves entries
                        // unchanged.
                        throw new ProtocolException("Не поддерживаемый тип данных: " + type);
                }
                this.entries.addElement(param);		
                break;
                
            default:
                super.parseField(k, in);
                break;
        }
    }
}
