/*
 * Checks how OrderChange reads the fields of a type 13 order change. The helpers frame hand-made
 * fields as a whole packet, run it through PacketFactory and read the block of the resulting
 * OrderChangeMessage. One case fills every group. Another shows that any single field of the
 * payment, tax or status group sets that group's flag, and that an unknown field is refused. A
 * third shows that field 34's activation flags reach only extra items already parsed. Tariff's
 * private label and amount are read by reflection.
 */
package ru.calbeto.taxi.driver.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.taxi.driver.app.order.Tariff;

public class OrderChangeTest {

    @Test
    public void typeThirteenPacketFillsEveryGroup() throws Exception {
        // Codes 4097 and 4098 are meter tariff fields; every other code here is one of the
        // change's own fields.
        OrderChange change = receive(
                BinaryUtils.packStringField(9, "A-17"),
                BinaryUtils.packStringField(3, "У подъезда"),
                BinaryUtils.packDoubleField(6, 150.0),
                BinaryUtils.packDoubleField(14, 300.0),
                fareStep(5, 3, 40.0, 12.0),
                fareStep(11, 2, 0.0, 25.0),
                BinaryUtils.packBytesField(7, BinaryUtils.concatArrays(new byte[][] {
                        bits(50.0), BinaryUtils.packUtf8String("Детское кресло"),
                        bits(30.0), BinaryUtils.packUtf8String("Багаж")})),
                BinaryUtils.packBytesField(8, BinaryUtils.concatArrays(new byte[][] {
                        {1}, bits(10.0), BinaryUtils.packUtf8String("Ночь")})),
                BinaryUtils.packIntField(12, 20),
                BinaryUtils.packIntField(13, 5),
                BinaryUtils.packByteField(15, (byte) 1),
                BinaryUtils.packByteField(16, (byte) 1),
                BinaryUtils.packByteField(17, (byte) 1),
                BinaryUtils.packDoubleField(18, 2000.0),
                BinaryUtils.packByteField(19, (byte) 1),
                BinaryUtils.packStringField(20, "Карта"),
                BinaryUtils.packByteField(21, (byte) 2),
                BinaryUtils.packDoubleField(22, 75.0),
                BinaryUtils.packIntField(24, 3),
                BinaryUtils.packByteField(26, (byte) 1),
                BinaryUtils.packByteField(27, (byte) 4),
                BinaryUtils.packStringField(28, "Лимит"),
                BinaryUtils.packIntField(29, 6),
                BinaryUtils.packByteField(31, (byte) 1),
                BinaryUtils.packDoubleField(32, 20.0),
                BinaryUtils.packStringField(33, "НДС"),
                BinaryUtils.packIntField(4097, 55),
                BinaryUtils.packIntField(4098, 45));

        assertEquals("A-17", change.orderCode);
        assertEquals("У подъезда", change.note);
        assertEquals(150.0, change.fareBase, 0.0);
        assertEquals(300.0, change.startPrice, 0.0);
        // fareStep(5, 3, 40, 12) becomes rateTable: the threshold 3 reads as free minutes,
        // followed by base fare 40 and 12 per unit.
        assertEquals(3, change.rateTable.getFreeMinutes());
        assertEquals(40.0, change.rateTable.getBaseFare(), 0.0);
        assertEquals(12.0, change.rateTable.getPerUnit(), 0.0);
        // Field 11 fills extraRate in the same layout; only its per-unit value of 25 is checked.
        assertEquals(25.0, change.extraRate.getPerUnit(), 0.0);
        // Field 7 holds two (f64 amount, str16 label) pairs back to back, so one field gives two
        // items.
        assertEquals(2, change.extraItems.size());
        assertEquals("Детское кресло", tariffField(change.extraItems.get(0), "label"));
        assertEquals(30.0, tariffField(change.extraItems.get(1), "amount"));
        // Field 8 is u8 mode 1, f64 10 and a str16 label; it alone sets hasSurcharge and the three
        // surcharge values.
        assertTrue(change.hasSurcharge);
        assertEquals(1, change.surchargeMode);
        assertEquals(10.0, change.surchargeValue, 0.0);
        assertEquals("Ночь", change.surchargeLabel);
        assertEquals(20, change.waitLimitMinutes);
        assertEquals(5, change.waitMinutes);
        // Fields 15, 16, 17 and 19, each the byte 1, set these four flags together.
        assertTrue(change.useServerTime && change.feeWaived && change.hasBonus && change.hasDestination);
        assertEquals(2000.0, change.minPrice, 0.0);
        assertTrue(change.hasPayment);
        assertEquals("Карта", change.paymentLabel);
        assertEquals(2, change.paymentMode);
        assertEquals(75.0, change.paymentValue, 0.0);
        assertEquals(3, change.bonusKind);
        assertTrue(change.limitEnabled);
        assertEquals(4, change.limitKind);
        assertEquals("Лимит", change.limitLabel);
        assertTrue(change.hasStatus);
        assertEquals(6, change.status);
        assertTrue(change.hasTaxRate);
        assertEquals(1, change.taxMode);
        assertEquals(20.0, change.taxValue, 0.0);
        assertEquals("НДС", change.taxLabel);
        // tariff fields after the first one go to the same tariff
        assertEquals(55, change.tariff.kmPrice);
        // The value 45 is present only if 4098 was added to the tariff that 4097 made, not to a
        // new one.
        assertEquals(45, change.tariff.kmUnit);
    }

    @Test
    public void eachFieldOfAGroupAloneSetsItsFlag() {
        // Each code goes alone as the 8 bytes of a double 0, whatever the field really holds, so
        // the flag comes from the field being present, not from its value.
        for (int code : new int[] {20, 21, 22, 23, 24}) {
            assertTrue("payment " + code, parsed(BinaryUtils.packDoubleField(code, 0)).hasPayment);
        }
        for (int code : new int[] {31, 32, 33}) {
            assertTrue("tax " + code, parsed(BinaryUtils.packDoubleField(code, 0)).hasTaxRate);
        }
        // A status of 0 still sets hasStatus.
        assertTrue(parsed(BinaryUtils.packIntField(29, 0)).hasStatus);
        OrderChange plain = parsed(BinaryUtils.packStringField(9, "A-17"));
        // An order code alone sets none of the group flags.
        assertFalse(plain.hasPayment || plain.hasTaxRate || plain.hasStatus || plain.hasSurcharge);
        // a field neither the change nor the meter tariff knows is refused
        OrderChange refused = new OrderChange();
        // For a refused field, parse returns false and leaves no tariff behind.
        assertFalse(refused.parse(BinaryUtils.packIntField(25, 1)));
        assertNull(refused.tariff);
    }

    @Test
    public void field34ActivatesOnlyItemsReadBeforeIt() {
        byte[] items = BinaryUtils.packBytesField(7, BinaryUtils.concatArrays(new byte[][] {
                bits(50.0), BinaryUtils.packUtf8String("Кресло"),
                bits(30.0), BinaryUtils.packUtf8String("Багаж")}));
        // Three entries of u16 index and u8 flag: item 0 on, item 1 off, and item 5 on, though no
        // item 5 exists.
        byte[] flags = BinaryUtils.packBytesField(34, BinaryUtils.concatArrays(new byte[][] {
                BinaryUtils.shortToBytes(0), {1}, BinaryUtils.shortToBytes(1), {0}, BinaryUtils.shortToBytes(5), {1}}));

        // Flags first: no item exists yet when field 34 is read, so item 0 stays off.
        OrderChange flagsFirst = receive(flags, items);
        assertFalse(((Tariff) flagsFirst.extraItems.get(0)).active);

        // Items first: item 0 turns on and item 1 stays off.
        OrderChange itemsFirst = receive(items, flags);
        assertTrue(((Tariff) itemsFirst.extraItems.get(0)).active);
        assertFalse(((Tariff) itemsFirst.extraItems.get(1)).active);
    }

    /** Frames the fields as the server sends them: marker 42, total length, type 13. */
    private static OrderChange receive(byte[]... fields) {
        byte[] body = BinaryUtils.concatArrays(fields);
        byte[] packet = BinaryUtils.concatArrays(new byte[][] {
                {42}, BinaryUtils.shortToBytes(5 + body.length), BinaryUtils.shortToBytes(13), body});
        // PacketFactory yields the message for type 13; any other message type would fail the
        // cast.
        return ((OrderChangeMessage) new PacketFactory().parse(packet)).block;
    }

    private static OrderChange parsed(byte[] field) {
        // Feeds one bare field to parse, with no frame, and fails the test if parse refuses it.
        OrderChange change = new OrderChange();
        assertTrue(change.parse(field));
        return change;
    }

    /** Waiting or distance step: threshold, base fare, per unit, then unit 1 and zero rounding. */
    private static byte[] fareStep(int code, int threshold, double baseFare, double perUnit) {
        // Each step is 2+8+8+2+1+8+1+8 = 38 bytes.
        return BinaryUtils.packBytesField(code, BinaryUtils.concatArrays(new byte[][] {
                BinaryUtils.shortToBytes(threshold), bits(baseFare), bits(perUnit),
                BinaryUtils.shortToBytes(1), {0}, bits(0.0), {0}, bits(0.0)}));
    }

    private static byte[] bits(double value) {
        return BinaryUtils.longToBytes(Double.doubleToLongBits(value));
    }

    private static Object tariffField(Object tariff, String name) throws Exception {
        // A renamed field fails the test with NoSuchFieldException.
        Field field = Tariff.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(tariff);
    }
}
