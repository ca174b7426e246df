/*
 * Decodes a user profile message into a title, two lists of unsigned byte values, attribute
 * strings and TimeCounter items, then wraps them in one cached ItemListScreen. Keys 3 to 7 are
 * handled here and the rest go to BaseMessage. getDetails uses whatever was parsed before its
 * first call.
 */
package ru.calbeto.taxi.driver.packet;

import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.app.TimeCounter;
import ru.calbeto.app.controller.ItemListScreen;
import ru.calbeto.app.controller.ScreenState;
import ru.calbeto.connection.packet.ProtocolException;

/** Профиль пользователя */
public final class ProfilePacket extends BaseMessage
{
    private Vector items;
    private Hashtable attributes;
    private String title;
    private Vector extras, headerBytes;
    
    public ProfilePacket(byte[] in)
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
        switch (k)
        {
            case 4:
                if (headerBytes == null) headerBytes = new Vector();
                // Each byte from offset 4 is stored as an Integer 0 to 255; keys 4 and 5 fill
                // separate lists, and repeated fields append.
                for (int i = 4; i < in.length; i++)
                    headerBytes.addElement(in[i] & 0xff);
                break;

            case 5:
                if (extras == null) extras = new Vector();
                for (int i = 4; i < in.length; i++)
                    extras.addElement(in[i] & 0xff);
                break;
    
            case 7:
                // Разобрать запись
                if (items == null) items = new Vector();
                // Any exception from TimeCounter.parse becomes a ProtocolException carrying its
                // message.
                try {
                    items.addElement(TimeCounter.parse(in));
                }
                catch (Exception ex) {
                    throw new ProtocolException("Не удалось сформировать информацию об индикаторе: " + ex.getLocalizedMessage());
                }
                break;
        
            case 3:
                // Here the whole length word at offset 2 is text starting at 4, unlike the
                // attribute case where one byte of it is the key.
                byte[] aux1 = copyField(in, 4, BinaryUtils.readShortAt(in, 2));
                this.title = BinaryUtils.readUtfStringAll(aux1, true);
                break;
            
            // Строка атрибута: ключ (1 байт) и текст
            case 6:
                if (attributes == null) attributes = new Hashtable();
                final int k1 = BinaryUtils.readByteAt(in, 4) & 0xff;
                // A length of 6 gives a key byte at 4 and 5 text bytes from 5; the key is masked
                // to 0 to 255 and boxed as an Integer.
                byte[] valueV = copyField(in, 5, BinaryUtils.readShortAt(in, 2) - 1);
                final String v3 = BinaryUtils.readUtfStringAll(valueV, true);
                attributes.put(k1, v3);    
                break;  
                
            default:
                super.parseField(k, in);
                break;
        }
    }

    private ItemListScreen cache;
        
    /** Получить детальное содержание пакета */
    @Override
    public final ScreenState getDetails()
    {
        if (cache == null)
        {
            // The item list argument is null, and the TimeCounter items go where OrderPacket
            // passes its entries. -1 takes the place OrderPacket fills with limit, and 0 the place
            // of kind.
            cache = new ItemListScreen(true, -1, title, null, items, headerBytes, 0,
                    extras, attributes, "", 0, (short)0, 0, (short)0, 0, false, false,(byte)0);
        }
        return cache;
    }   
}
