/*
 * Encodes outgoing packets and decodes them with the DispatchServer stub's parser.
 */
package ru.calbeto.connection.packet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import stub.DispatchServer;

/** Outgoing packets carry what they are built with. */
public class OutgoingPacketTest {

    @Test
    public void aCommandCarriesItsArgumentAResourceRequestItsKind() throws Exception {
        DispatchServer.Packet command = DispatchServer.Packet.parse(new ByteValuePacket(3, 7).encode());
        // Byte 0 holds the command 3 and the int from offset 1 the argument 7.
        assertEquals(3, command.u8(0));
        assertEquals(7, command.i32(1));

        EntryPacket request = new EntryPacket();
        request.addEntry((byte) 2, (short) 21004);
        // Only the entry's byte is checked; the short 21004 is not read back.
        assertEquals(2, DispatchServer.Packet.parse(request.encode()).u8(0));
    }
}
