/*
 * Decodes a form message field by field into a title, a subtitle, attribute strings and two lists
 * of unsigned byte values, then wraps them in one cached ItemListScreen. parseField handles keys 3
 * to 8 and hands every other key to BaseMessage. getDetails uses whatever was parsed before its
 * first call, so it must come after parsing.
 */
package ru.calbeto.taxi.driver.packet;

import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.app.controller.ItemListScreen;
import ru.calbeto.app.controller.ListItem;
import ru.calbeto.app.controller.ScreenState;
import ru.calbeto.connection.packet.ProtocolException;

/** Форма */
public final class FormPacket extends BaseMessage
{
    private String subtitle, title;
    private Vector headerBytes, footerBytes;
    private Hashtable attributes;	
    private int defaultCommandCode;
        
    public FormPacket(byte[] in)
    {
        super(in);
    }

    /** Скопировать часть поля с проверкой границ */
    private static byte[] copyField(final byte[] in, final int from, final int len)
    {
        // Written as from > in.length - len rather than from + len > in.length so large values
        // cannot overflow; for a 10-byte field, from 5 and len 6 gives 5 > 4 and throws.
        if (len < 0 || from < 0 || from > in.length - len)
            throw new ProtocolException("Некорректная длина поля: " + len);
        final byte[] out = new byte[len];
        System.arraycopy(in, from, out, 0, len);
        return out;
    }
  
    /** Разобрать поле */
    @Override
    protected final void parseField(final int k, final byte[] in)
    {
        switch (k)
        {
            // Строка атрибута: ключ (1 байт) и текст
            case 7:
                if (attributes == null) attributes = new Hashtable();
                final int k1 = BinaryUtils.readByteAt(in, 4) & 0xff;
                // The length word at offset 2 counts the key byte too, hence the minus one; a
                // length of 6 means a key at 4 and 5 text bytes at 5 to 9.
                byte[] valueV = copyField(in, 5, BinaryUtils.readShortAt(in, 2) - 1);
                final String v = BinaryUtils.readUtfStringAll(valueV, true);
                attributes.put(k1, v);    
                break;
                
            case 3:
                if (headerBytes == null) headerBytes = new Vector();
                // Each byte from offset 4 is stored as an Integer 0 to 255; a repeated key 3 field
                // appends to the same list.
                for (int i = 4; i < in.length; i++)
                    headerBytes.addElement(in[i] & 0xff);
                break;

            case 4:
                if (footerBytes == null) footerBytes = new Vector();
                for (int i = 4; i < in.length; i++)
                    footerBytes.addElement(in[i] & 0xff);
                break;
            
            case 8:
                defaultCommandCode = BinaryUtils.readByteAt(in, 4);
                break;

            case 5:
                title = BinaryUtils.readStringField(in, 2);
                break;

            case 6:
                subtitle = BinaryUtils.readStringField(in, 2);
                break;
                
            default:
                super.parseField(k, in);
                break;
        }
    }

    private ItemListScreen cache;
    
    @Override
    public final ScreenState getDetails()
    {
        if (cache == null)
        {
            final Vector itemList = new Vector();
            itemList.add(new ListItem("", title));
            // The subtitle fills the place where OrderPacket passes its caption, and the title
            // becomes the only list row.
            this.cache = new ItemListScreen(true, -1, subtitle, 
                    itemList, null, headerBytes, defaultCommandCode,   
                    footerBytes, attributes, "", 0, (short)0, 0, (short)0, 0, false,false,(byte)0); 
        }
        return cache;
    }
}
