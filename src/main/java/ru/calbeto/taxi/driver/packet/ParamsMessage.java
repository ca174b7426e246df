/*
 * Decodes an incoming table packet of settings and order data, one field at a time through
 * parseField. Each recognised field id is stored both in a member and in the values table under
 * its own key, which differs from the field id: field 4 goes to key 2, field 0 to key -1. getTable
 * returns that table. Repeated records grow shared collections (names from field 7, Flags rules
 * from field 8, tariffs from field 9, bytes from field 21), and field 36 edits tariffs already
 * read, so it only has effect after the matching field 9 records.
 */
package ru.calbeto.taxi.driver.packet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.connection.packet.ProtocolException;
import ru.calbeto.connection.packet.TablePacket;
import ru.calbeto.taxi.driver.app.order.DiscountTariff;
import ru.calbeto.taxi.driver.app.order.Flags;
import ru.calbeto.taxi.driver.app.order.FlatTariff;
import ru.calbeto.taxi.driver.app.order.Tariff;
import ru.calbeto.taxi.driver.app.order.ZoneTariff;

public final class ParamsMessage extends TablePacket {

    /**
     * Single-bit values, so they combine with | and are tested with hasFlag.
     */
    public static byte FLAG_BASIC = (byte) 1;

    public static byte FLAG_EXTENDED = (byte) 2;

    public static byte FLAG_FULL = (byte) 4;

    public ParamsMessage(byte[] aBytes) {
        super(aBytes);
    }

    /**
     * Keyed by Integer and created by the first parseField call. It stays null until a field has
     * been parsed, and getTable returns it.
     */
    private Hashtable values;

    /**
     * True only when every bit of flag is set in value. With value 5, flag 4 gives 5 & 4 = 4, so
     * true, but flag 6 also gives 4, so false; a flag of 0 is always true.
     */
    public final static boolean hasFlag(int value, int flag) {
        return (value & flag) == flag;
    }

    private Vector slots;

    /**
     * Tariffs from field 9 in arrival order. The same Vector is held under key 7, so field 36
     * updates show through the table too.
     */
    private Vector fareEntries;

    /**
     * Sets active on every tariff whose index equals the int at offset 4, and it is true only if
     * the byte at offset 8 is 1. Nothing changes when no tariffs were read, when the code at
     * offset 0 is not 36, or when no index matches.
     */
    private void updateEntryState(byte[] aBytes) {
        if (fareEntries != null && fareEntries.size() > 0) {
            if (BinaryUtils.readShortAt(aBytes, 0) == 36) {
                int id = BinaryUtils.readIntAt(aBytes, 4);
                Enumeration links = fareEntries.elements();
                while (links.hasMoreElements()) {
                    Tariff fare = (Tariff) links.nextElement();
                    if (fare.index == id) {
                        fare.active = BinaryUtils.readByteAt(aBytes, 8) == 1;
                    }
                }
            }
        }
    }

    @Override
    protected final void parseField(int id, byte[] aBytes) {
        try {
            // The table is created on the first call, so every case below can store into it.
            if (values == null) {
                values = new Hashtable();
            }
            if (slots == null) {
                slots = new Vector();
                slots.setSize(6);
            }
            // Each field array has its 2-byte code at offset 0 and a 2-byte length at offset 2, so
            // fixed-size values are read from offset 4.
            switch (id) {
                case 0:
                    // Keys -1 and -2 hold the order and client ids; the inner assignment sets the
                    // member and the table entry at once.
                    values.put(-1, new Integer(orderId = BinaryUtils.readIntAt(aBytes, 4)));
                    break;
                case 1:
                    values.put(-2, new Integer(clientId = BinaryUtils.readIntAt(aBytes, 4)));
                    break;
                case 4:
                    // Flag bytes count as true only when equal to 1, so 0, 2 or any other value
                    // gives false.
                    values.put(2, (this.online = BinaryUtils.readByteAt(aBytes, 4) == 1) ? Boolean.TRUE : Boolean.FALSE);
                    break;
                case 5:
                    values.put(3, new Integer(this.radius = BinaryUtils.readIntAt(aBytes, 4)));
                    break;
                case 6:
                    values.put(4, new Long(this.timestamp = BinaryUtils.readLongAt(aBytes, 4)));
                    break;
                case 7: {
                    // Field 7 maps an index byte to a name read from offset 5. A repeated index
                    // replaces the earlier name, and the same Hashtable is put under key 5 on each
                    // record.
                    if (names == null) {
                        names = new Hashtable();
                    }
                    // A record only adds a name when its own code is 7; otherwise only the table
                    // entry is refreshed.
                    if (BinaryUtils.readShortAt(aBytes, 0) == 7) {
                        byte index = BinaryUtils.readByteAt(aBytes, 4);
                        String name = BinaryUtils.readStringField(aBytes, 5);
                        names.put(new Integer(index), name);
                    }
                    values.put(5, names);
                    break;
                }
                // Each field 8 record appends one Flags rule, and duplicates are kept. Bytes 4 to
                // 7 hold the code, available, default and type.
                case 8: {
                    if (options == null) {
                        options = new Vector();
                    }
                    if (BinaryUtils.readShortAt(aBytes, 0) == 8) {
                        byte code = BinaryUtils.readByteAt(aBytes, 4);
                        boolean available = BinaryUtils.readByteAt(aBytes, 5) == 1;
                        boolean defaults = BinaryUtils.readByteAt(aBytes, 6) == 1;
                        byte type = BinaryUtils.readByteAt(aBytes, 7);
                        options.addElement(new Flags(code, available, defaults, type));
                    }
                    // The Vector goes into the table by reference, so rules from later records
                    // also appear under key -4.
                    values.put(-4, options);
                    break;
                }
                case 9: {
                    if (fareEntries == null) {
                        fareEntries = new Vector();
                    }
                    // The int id is at 4 and the tariff type byte at 8. A type-dependent body
                    // starts at offset 9, and the caption takes all bytes after the fixed part.
                    if (BinaryUtils.readShortAt(aBytes, 0) == 9) {
                        int id2 = BinaryUtils.readIntAt(aBytes, 4);
                        byte type = BinaryUtils.readByteAt(aBytes, 8);
                        switch (type) {
                            // Types 1 and 2 have a cargo flag at 9, then six doubles 8 bytes apart
                            // from offset 10 to 50, and the caption from 58. A 70-byte record
                            // leaves 12 bytes for the caption.
                            case 1:
                            case 2:
                                boolean cargo = BinaryUtils.readByteAt(aBytes, 9) == 1;
                                double roadFare = BinaryUtils.readDoubleAt(aBytes, 10);
                                double intercityRate = BinaryUtils.readDoubleAt(aBytes, 18);
                                double suburbanFare = BinaryUtils.readDoubleAt(aBytes, 26);
                                double suburbanRate = BinaryUtils.readDoubleAt(aBytes, 34);
                                double addServicePrice = BinaryUtils.readDoubleAt(aBytes, 42);
                                double addCarrierPrice = BinaryUtils.readDoubleAt(aBytes, 50);
                                String caption = BinaryUtils.readUtfString(aBytes, 58, aBytes.length - 58, true);
                                fareEntries.addElement(new ZoneTariff(id2, caption, type, cargo, roadFare, intercityRate, suburbanFare, suburbanRate, addServicePrice, addCarrierPrice, false));
                                break;
                            // Type 0 has a price double at 9 and the name from 17 to the end.
                            case 0:
                                double price = BinaryUtils.readDoubleAt(aBytes, 9);
                                String name = BinaryUtils.readUtfString(aBytes, 17, aBytes.length - 17, true);
                                fareEntries.addElement(new FlatTariff(id2, name, price, false));
                                break;
                            // Types 3 and 4 have a flag at 9, a zone index byte at 10, a value
                            // double at 11 and the title from 19.
                            case 3:
                            case 4:
                                boolean extensible = BinaryUtils.readByteAt(aBytes, 9) == 1;
                                byte zoneIndex = BinaryUtils.readByteAt(aBytes, 10);
                                double value = BinaryUtils.readDoubleAt(aBytes, 11);
                                String title = BinaryUtils.readUtfString(aBytes, 19, aBytes.length - 19, true);
                                fareEntries.addElement(new DiscountTariff(id2, title, type, zoneIndex, value, extensible));
                                break;
                            // Any other type throws, which stops this field; tariffs read before
                            // it stay in the list.
                            default:
                                throw new ProtocolException("Не поддреживаемый тип наценки, которую возможно добавить с терминала: " + type);
                        }
                    }
                    values.put(7, fareEntries);
                    break;
                }
                case 10:
                    values.put(8, (this.autoAccept = BinaryUtils.readByteAt(aBytes, 4) == 1) ? Boolean.TRUE : Boolean.FALSE);
                    break;
                case 11:
                    values.put(9, (this.confirmed = BinaryUtils.readByteAt(aBytes, 4) == 1) ? Boolean.TRUE : Boolean.FALSE);
                    break;
                case 12:
                    values.put(10, this.phone = BinaryUtils.readStringField(aBytes, 2));
                    break;
                case 13:
                    values.put(11, new Byte(this.mode = BinaryUtils.readByteAt(aBytes, 4)));
                    break;
                case 14:
                    // Field 14 is read whole through readDoubleField, not from a fixed offset.
                    values.put(12, new Double(this.price = BinaryUtils.readDoubleField(aBytes)));
                    break;
                case 15:
                    values.put(13, this.message = BinaryUtils.readStringField(aBytes, 2));
                    break;
                case 16:
                    values.put(14, (this.active = BinaryUtils.readByteAt(aBytes, 4) == 1) ? Boolean.TRUE : Boolean.FALSE);
                    break;
                case 17:
                    values.put(15, (this.paid = BinaryUtils.readByteAt(aBytes, 4) == 1) ? Boolean.TRUE : Boolean.FALSE);
                    break;
                case 18:
                    values.put(16, (this.cancelled = BinaryUtils.readByteAt(aBytes, 4) == 1) ? Boolean.TRUE : Boolean.FALSE);
                    break;
                case 19:
                    // Masking with 0xff reads the byte unsigned, so 0xFF gives 255 instead of -1;
                    // fields 19 and 20 do this.
                    values.put(17, new Integer(this.priority3 = BinaryUtils.readByteAt(aBytes, 4) & 0xff));
                    break;
                case 20:
                    values.put(18, new Integer(this.status = BinaryUtils.readByteAt(aBytes, 4) & 0xff));
                    break;
                case 21:
                    if (extras == null) {
                        extras = new Vector();
                    }
                    // Each field 21 record appends one unsigned byte; the list enters the table
                    // only in getTable.
                    extras.addElement(new Integer(BinaryUtils.readByteAt(aBytes, 4) & 0xff));
                    break;
                case 22:
                    // This short is boxed as Short under key 20, while fields 37 to 42 box theirs
                    // as Integer, so the value class differs by key.
                    values.put(20, new Short((short) (this.speed = BinaryUtils.readShortAt(aBytes, 4))));
                    break;
                case 23:
                    values.put(21, this.duration = BinaryUtils.readIntAt(aBytes, 4));
                    break;
                case 24:
                    values.put(22, new Byte(this.category = BinaryUtils.readByteAt(aBytes, 4)));
                    break;
                case 25:
                    values.put(23, new Byte(this.rating = BinaryUtils.readByteAt(aBytes, 4)));
                    break;
                case 26:
                    values.put(24, new Short((short) (this.fareId = BinaryUtils.readShortAt(aBytes, 4))));
                    break;
                case 27:
                    values.put(25, new Short((short) (this.tariffId = BinaryUtils.readShortAt(aBytes, 4))));
                    break;
                case 28:
                    // Field 28 is kept only in the table, under key 27. Fields 28 and 29 map to
                    // keys 27 and 26, out of step with their neighbours.
                    values.put(27, BinaryUtils.readByteAt(aBytes, 4) == 1 ? Boolean.TRUE : Boolean.FALSE);
                    break;
                case 29:
                    values.put(26, (this.allowCash = BinaryUtils.readBooleanField(aBytes)) ? Boolean.TRUE : Boolean.FALSE);
                    break;
                case 30:
                    values.put(28, (this.allowCard = BinaryUtils.readBooleanField(aBytes)) ? Boolean.TRUE : Boolean.FALSE);
                    break;
                case 31:
                    values.put(29, (this.allowBonus = BinaryUtils.readBooleanField(aBytes)) ? Boolean.TRUE : Boolean.FALSE);
                    break;
                case 32:
                    values.put(30, (this.noSmoking = BinaryUtils.readBooleanField(aBytes)) ? Boolean.TRUE : Boolean.FALSE);
                    break;
                case 33:
                    values.put(31, (this.pets = BinaryUtils.readBooleanField(aBytes)) ? Boolean.TRUE : Boolean.FALSE);
                    break;
                case 34:
                    // Field 34 is kept only in the public text member and never enters the table.
                    this.text = BinaryUtils.readStringField(aBytes, 2);
                    break;
                case 35:
                    values.put(32, new Integer(this.waitTime = BinaryUtils.readIntAt(aBytes, 4)));
                    break;
                case 36:
                    // Stores nothing in the table; it only updates tariffs from earlier field 9
                    // records.
                    updateEntryState(aBytes);
                    break;
                case 37:
                    values.put(34, new Integer(BinaryUtils.readShortAt(aBytes, 4)));
                    break;
                case 38:
                    values.put(35, new Integer(BinaryUtils.readShortAt(aBytes, 4)));
                    break;
                case 39:
                    values.put(36, new Integer(BinaryUtils.readShortAt(aBytes, 4)));
                    break;
                case 40:
                    values.put(37, new Integer(BinaryUtils.readShortAt(aBytes, 4)));
                    break;
                case 41:
                    values.put(38, new Integer(BinaryUtils.readShortAt(aBytes, 4)));
                    break;
                case 42:
                    values.put(39, new Integer(BinaryUtils.readShortAt(aBytes, 4)));
                    break;
                case 43:
                    values.put(40, BinaryUtils.readStringField(aBytes, 2));
                    break;
                case 44:
                    // No mask here, so a byte of 0xFF is stored as -1.
                    values.put(41, new Integer(BinaryUtils.readByteAt(aBytes, 4)));
                    break;
                default:
                    // Unknown ids go to the TablePacket parser.
                    super.parseField(id, aBytes);
            }
        } catch (Throwable exc) {
            // Catching Throwable and rethrowing it unchanged lets checked exceptions such as
            // ProtocolException leave a method that declares none, without wrapping. sneakyThrow
            // never returns, and the throw keyword only satisfies the compiler's flow check.
            throw sneakyThrow(exc);
        }
    }

    /**
     * Index-to-name map from field 7; null until such a field arrives.
     */
    private Hashtable names;

    private Vector options;

    /**
     * Unsigned bytes from field 21 in arrival order.
     */
    private Vector extras;

    private long timestamp;

    private byte mode;

    private double price;

    private String message;

    private boolean active;

    private boolean paid;

    private boolean cancelled;

    private int priority3;

    private int status;

    private int speed;

    private int duration;

    private byte category;

    private byte rating;

    private int fareId;

    private int tariffId;

    private boolean allowCash;

    private boolean allowCard;

    private boolean allowBonus;

    private boolean noSmoking;

    private boolean pets;

    private int orderId;

    private int clientId;

    /**
     * Public and set only by field 34.
     */
    public String text;

    private boolean online;

    private int radius;

    private boolean autoAccept;

    private int waitTime;

    private boolean confirmed;

    private String phone;

    @Override
    protected final void validate(byte[] aBytes) {
        super.validate(aBytes);
    }

    @Override
    public final Hashtable getTable() {
        // Key 19 is filled here rather than during parsing, with the same Vector on each call. If
        // no field was ever parsed, the method returns null.
        if (extras != null) {
            values.put(19, extras);
        }
        // The live table is returned, so a caller's changes affect this message.
        return values;
    }

    // Пробрасывает любое исключение, не объявляя его в throws.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is.
        throw (T) thrown;
    }

}
