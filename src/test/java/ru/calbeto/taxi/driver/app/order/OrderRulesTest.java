/*
 * Unit checks on the fare arithmetic (BinaryUtils.roundToStep, FareStep.priceFor,
 * ZoneTariff.calculate) and on OrderJournal's file-backed stages. The journal test swaps the
 * static app service for a Proxy Controller that records every sent packet and answers false or
 * null to all other calls. It clears the journal singleton to mimic a restart in between.
 */
package ru.calbeto.taxi.driver.app.order;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.BinaryUtils;
import ru.calbeto.app.data.Controller;
import ru.calbeto.connection.packet.Packet;
import stub.DispatchServer;

/** The rules the fare and the journal rest on: rounding, the waiting table, value surcharges, journal stages. */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {

    @Test
    public void roundingWaitingTableAndValueSurcharges() {
        // Steps above 1 round by whole steps: up (1), down (2), to the nearer (0); step 1 rounds half to even.
        assertEquals(20.0, BinaryUtils.roundToStep(17, 5, 1), 0);
        assertEquals(15.0, BinaryUtils.roundToStep(17, 5, 2), 0);
        assertEquals(15.0, BinaryUtils.roundToStep(17, 5, 0), 0);
        // 2.5 lies exactly halfway and goes to the even 2.
        assertEquals(2.0, BinaryUtils.roundToStep(2.5, 1, 0), 0);
        // Waiting: 5 free minutes, then 5 per begun minute; 8.2 minutes count as 9.
        FareStep waiting = new FareStep(5, 0.0, 5.0, 1, (byte) 1, 1.0, (byte) 0, 1.0);
        // 8.2 minutes count as 9 begun minutes; 9 - 5 free = 4 paid minutes at 5 each, which gives
        // 20.
        assertEquals(20.0, waiting.priceFor(8.2), 1e-9);
        // Within the 5 free minutes nothing is charged.
        assertEquals(0.0, waiting.priceFor(4), 1e-9);
        // A base price covers the free part: 100 + 3 km beyond 2 at 20.
        assertEquals(160.0, new FareStep(2, 100.0, 20.0, 1, (byte) 0, 1.0, (byte) 0, 1.0).priceFor(5), 1e-9);
        // A value surcharge (kinds 1, 2): the value rounded, times the rate; with its own base, less the included part.
        ZoneTariff km = new ZoneTariff(2, "Extra km", (byte) 1, false, 0.0, 0.0, 10.0, 1.0, 1.0, 1.0, false);
        // 2.4 rounds to 2, and 2 x 10 = 20; lastInput keeps the rounded 2.
        assertEquals(20.0, km.calculate(2.4), 1e-9);
        assertEquals(2, km.lastInput);
        // 6 at 10 = 60, plus its base of 50 = 110, less the included 2 at 10 = 20, which gives 90.
        assertEquals(90.0, new ZoneTariff(3, "", (byte) 2, true, 50.0, 2.0, 10.0, 1.0, 1.0, 1.0, false).calculate(6), 1e-9);
    }

    private static List<Integer> stages(DispatchServer.Packet journal) {
        return journal.fields(0).stream().map(DispatchServer.Field::u8).collect(Collectors.toList());
    }

    @Test
    public void journalKeepsItsStagesInItsFileUntilTheServerAcknowledgesThem() {
        List<DispatchServer.Packet> sent = new ArrayList<>();
        // Every sendPacket call is encoded and re-parsed with the stub server's parser into sent;
        // methods returning boolean answer false.
        ReflectionHelpers.setStaticField(BaseApplication.class, "appService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Controller.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendPacket")) {
                        sent.add(DispatchServer.Packet.parse(((Packet) args[0]).encode()));
                    }
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }));
        // Clearing the singleton makes getInstance build a fresh journal; after save, this mimics
        // a restart that reads the file.
        ReflectionHelpers.setStaticField(OrderJournal.class, "instance", null);
        OrderJournal journal = OrderJournal.getInstance();
        journal.setOrderId("A-7");
        journal.setPickupTime(1000);
        journal.setReachTime(2000);
        journal.save();
        // A restart reads the file, and the same order comes again: both stages are still due, and go
        // out together (type 50).
        ReflectionHelpers.setStaticField(OrderJournal.class, "instance", null);
        journal = OrderJournal.getInstance();
        // A new String instance, so the journal must match the saved order by value, not by
        // identity.
        journal.setOrderId(new String("A-7"));
        journal.sendIfDue(true);
        assertEquals(List.of(2, 4), stages(sent.get(0)));
        assertEquals("A-7", sent.get(0).str(2));
        // The server's acknowledgement (70) of a stage marks it and those before it done; the rest goes again.
        journal.applyStage((byte) 2);
        assertEquals(List.of(4), stages(sent.get(1)));
        journal.applyStage((byte) 4);
        assertEquals(0, journal.getStage());
        // Acknowledging the last stage sends nothing more, so only the two packets went out.
        assertEquals(2, sent.size());
    }
}
