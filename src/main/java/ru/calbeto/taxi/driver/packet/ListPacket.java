/*
 * Parses a list message. Key 5 fills a table of names keyed by a signed byte, and keys 4 and 17
 * fill byte tag lists. Several string fields are read and dropped, and keys 3, 7, 9 and 12 to 15
 * are accepted with no effect, so they never reach BaseMessage.
 */
package ru.calbeto.taxi.driver.packet;

import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.connection.packet.ProtocolException;

public final class ListPacket extends BaseMessage
{
    private Hashtable param_names;
    private Vector param_tags, personal_tags;
    
    public ListPacket(byte[] in)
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
    protected final void parseField(int k, byte[] in)
    {        
        int offs = 4;
        switch (k)
        {
            case 10:
                // Read only to decode the string; the value is discarded, as for keys 8, 11 and
                // 16.
                BinaryUtils.readStringField(in, 2);
                break;
                
            case 5:
                if (param_names == null) param_names = new Hashtable();
                final byte k1 = BinaryUtils.readByteAt(in, 4);
                final byte valueV[] = copyField(in, 5, BinaryUtils.readShortAt(in, 2) - 1);
                final String v = BinaryUtils.readUtfStringAll(valueV, true);
                // Keys are Byte objects holding the signed byte, unlike the masked Integer keys of
                // the other packets, so lookups must use a Byte of the same sign.
                param_names.put(new Byte(k1), v);    
                break; 
                
            case 17:
                if (personal_tags == null) personal_tags = new Vector();
                // Each byte is inserted at index 0, so the list ends up reversed: bytes 1, 2, 3
                // give [3, 2, 1], and a later field's bytes go in front of earlier ones.
                for (; offs < in.length; offs++)
                    personal_tags.insertElementAt(new Byte(in[offs]), 0);
                break;

            case 8:
                BinaryUtils.readStringField(in, 2);
                break;

            case 11:                        
                BinaryUtils.readStringField(in, 2);
                break;

            case 16:                        
                BinaryUtils.readStringField(in, 2);
                break;

            case 4:
                if (param_tags == null) param_tags = new Vector();
                for (; offs < in.length; offs++)
                    param_tags.insertElementAt(new Byte(in[offs]), 0);
                break;
                
            case 3:
            case 7:
            case 9:
            case 12:
            case 13:
            case 14:
            case 15:
                break;

            default:
                super.parseField(k, in);
                break;
        }
    }
}
