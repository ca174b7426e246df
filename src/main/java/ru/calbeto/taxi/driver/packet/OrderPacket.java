/*
 * Decodes an order message into the inputs of an ItemListScreen: strings, flags, numbers, unsigned
 * byte lists, attribute strings, TimeCounter entries and a list of RecordInfo records. Records
 * from keys 4, 14, 15 and 25 go through addEntry into events, and only key 4 records are placed by
 * priority. getDetails turns events into list items in their stored order and builds the screen
 * once. It then caches the screen, so fields parsed after its first call are not shown. Unknown
 * keys go to BaseMessage.
 */
package ru.calbeto.taxi.driver.packet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.app.BoolRecordInfo;
import ru.calbeto.app.NamedRangeRecordInfo;
import ru.calbeto.app.RangeRecordInfo;
import ru.calbeto.app.RecordInfo;
import ru.calbeto.app.TimeCounter;
import ru.calbeto.app.controller.ItemListScreen;
import ru.calbeto.app.controller.ScreenState;
import ru.calbeto.connection.packet.ProtocolException;

/** Заказ */
public final class OrderPacket extends BaseMessage
{
    private short weight;
    private short mainRequestId;    
    private int duration, offset;
    private String caption, header;
    private Vector headerData, footerData;
    private Hashtable attributes;    
    private int limit, distance;
    private boolean urgent, shared, hidden;
    
    /**
     * events holds RecordInfo records in display order; entries holds TimeCounter objects from key
     * 10 and is passed to the screen as is.
     */
    private Vector events, entries;
    private byte kind, mode;
    
    public OrderPacket(byte[] in)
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
    
    /** Добавить в список */
    private void addEntry(RecordInfo event, boolean sort)
    {
        // Sorted insertion goes before the first record of greater or equal priority, so among
        // equal ones the newest comes first. For example, [1, 3, 3] plus a new 3 puts the
        // new record at index 1.
        if (sort)
        {
            // Вставим по порядку
            for (int i = 0; i < events.size(); i++)
                if (((RecordInfo)events.elementAt(i)).priority >= event.priority)
                {
                    events.insertElementAt(event, i);
                    return;
                }
        }
        // Unsorted records, and sorted ones whose priority exceeds all others, go to the end.
        events.addElement(event);
    }
    
    /** Разобрать поле */
    @Override
    protected final void parseField(int k, byte[] in)
    {        
        // Created before the switch because addEntry uses events without a null check.
        if (events == null) events = new Vector();
        
        switch (k)
        {
            case 5:
                this.caption = BinaryUtils.readStringField(in, 2);
                break;

            case 3:
                this.header = BinaryUtils.readStringField(in, 2);
                break;    

            case 4:
                // Only these records are ordered by priority; range, named and bool records keep
                // arrival order.
                addEntry(RecordInfo.parse(in, 4), true);
                break;

            case 7:
                if (footerData == null) footerData = new Vector();
                for (int i = 4; i < in.length; i++)
                    footerData.addElement(in[i] & 0xff);
                break;

            case 6:
                if (headerData == null) headerData = new Vector();
                for (int i = 4; i < in.length; i++)
                    headerData.addElement(in[i] & 0xff);
                break;

            case 26:
                break;

            // Строка атрибута: ключ (1 байт) и текст
            case 8:
                if (attributes == null) attributes = new Hashtable();
                // The key is masked to 0 to 255 and boxed as an Integer; the text length is the
                // word at offset 2 minus the key byte.
                final int k1 = BinaryUtils.readByteAt(in, 4) & 0xff;
                byte[] valueV = copyField(in, 5, BinaryUtils.readShortAt(in, 2) - 1);
                final String v = BinaryUtils.readUtfStringAll(valueV, true);
                attributes.put(k1, v);    
                break; 
            
            case 9:
                // Decoded and discarded; the copy only checks that the length at offset 2 fits in
                // the field.
                final byte valueV2[] = copyField(in, 4, BinaryUtils.readShortAt(in, 2));
                BinaryUtils.readUtfStringAll(valueV2, true);
                break;
        
            case 10:
                // Разобрать запись
                if (entries == null) entries = new Vector();
                // Any exception from TimeCounter.parse is rethrown as ProtocolException with its
                // message, so this case fails only with ProtocolException.
                try {
                    entries.addElement(TimeCounter.parse(in));
                }
                catch (Exception ex) {
                    throw new ProtocolException("Не удалось сформировать информацию об индикаторе: " + ex.getLocalizedMessage());
                }
                break;
                
            case 11:
                kind = BinaryUtils.readByteAt(in, 4);
                break;

            case 12:
                limit = BinaryUtils.readShortAt(in, 4);
                break;

            case 13:
                offset = BinaryUtils.readShortAt(in, 4);
                break;

            case 14:
                // A range record is a flags word at 4 and an int at 6, kept in arrival order.
                addEntry(new RangeRecordInfo(
                        BinaryUtils.readShortAt(in, 4), // flags
                        BinaryUtils.readIntAt(in, 6)),
                        false);
                break;

            case 15:
                // After the flags word at 4 comes a string field with its length at 6 and text
                // from 8, then a byte at 8 + len, an int at 9 + len and a second string field at
                // 13 + len. A length of 5 puts the byte at 13, the int at 14 to 17 and the second
                // string at 18.
                addEntry(new NamedRangeRecordInfo(
                        BinaryUtils.readShortAt(in, 4), // flags
                        BinaryUtils.readStringField(in, 6),
                        BinaryUtils.readByteAt(in,
                            BinaryUtils.readShortAt(in, 6) +
                            8),
                        BinaryUtils.readIntAt(in,
                            BinaryUtils.readShortAt(in, 6) +
                            8 +
                            1),
                        BinaryUtils.readStringField(in,
                            BinaryUtils.readShortAt(in, 6) + 8 + 1 + 4)),
                            false);
                break;

            case 25:
                // The name string field starts at 4 with its text at 6; the flag byte sits at len
                // + 10 and the title field at len + 11, leaving four unread bytes after the name.
                // With a name length of 4 the flag is at 14 and the title at 15; the flag is true
                // only when that byte is exactly 1.
                addEntry(new BoolRecordInfo(
                    BinaryUtils.readStringField(in, 4), // name
                    BinaryUtils.readStringField(in,
                      BinaryUtils.readShortAt(in, 4) +
                      10 +
                      1), // title
                      (BinaryUtils.readByteAt(in,
                           BinaryUtils.readShortAt(in, 4) + 10) == 1)),
                        false);
                break;

            case 17:
                // The int from readShortAt is narrowed to short here, as weight is.
                this.mainRequestId = (short)BinaryUtils.readShortAt(in, 4);
                break;

            case 18:
                distance = BinaryUtils.readIntAt(in, 4); 
                break;
             
            case 19:
                urgent = BinaryUtils.readBooleanField(in);
                break;
             
            case 20:
                shared = BinaryUtils.readBooleanField(in);
                break;

            case 21:
                mode = BinaryUtils.readByteAt(in, 4);
                break;
                
            case 22:
                weight =(short) BinaryUtils.readShortAt(in, 4);
                break;
                
            case 23:
                duration =BinaryUtils.readIntAt(in, 4);
                break;

            case 24:
                hidden = BinaryUtils.readBooleanField(in);
                break;
                
            default:
                super.parseField(k, in);
                break;
        }
    }
    
    private ItemListScreen result;
    
    @Override
    public final ScreenState getDetails()
    {
        // Built only once; later calls return the same screen even if more fields were parsed in
        // between.
        if (result == null)
        {
            final Vector ilist = new Vector();
            // Records are converted in stored order, so the placement made by addEntry decides the
            // row order.
            if (events != null) for (Enumeration en = events.elements(); en.hasMoreElements(); )
                ilist.add(((RecordInfo)en.nextElement()).toItem());

            // hidden is inverted for the first argument, so a hidden order passes false.
            result = new ItemListScreen(!hidden, limit, caption, ilist, entries,
        		headerData, kind, footerData, attributes, header, offset, mainRequestId, distance,
        		weight, duration, urgent, shared, mode);
        }
        return result;
    }   
}
