/*
 * Builds an outgoing type 29 packet, marked as a long-length packet, with a timestamp, four int
 * values and a binary payload. The fixed values go into fields 1 to 5 and the payload is split
 * across repeated field 6 entries.
 */
package ru.calbeto.taxi.driver.packet;

import java.util.Vector;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.connection.packet.ChunkLimits;
import ru.calbeto.connection.packet.LongLengthPacket;
import ru.calbeto.connection.packet.Packet;

public final class TrackPacket extends Packet implements LongLengthPacket {

    private long timestamp;
    private int latitude3;
    private int longitude3;
    private int accuracy;
    private int heading;
    private byte[] payload;

    public TrackPacket(long ts, int lat3, int lon3, int acc, int head, byte[] payload) {
        this.type = 29;
        this.timestamp = ts;
        this.latitude3 = lat3;
        this.longitude3 = lon3;
        this.accuracy = acc;
        this.heading = head;
        this.payload = payload;
    }

    @Override
    protected final Vector buildFields() {
        Vector fields = super.buildFields();
        fields.add(BinaryUtils.packLongField(1, this.timestamp));
        fields.add(BinaryUtils.packIntField(2, this.latitude3));
        fields.add(BinaryUtils.packIntField(3, this.longitude3));
        fields.add(BinaryUtils.packIntField(4, this.accuracy));
        fields.add(BinaryUtils.packIntField(5, this.heading));
        // The payload is split into fields of at most maxChunkSize bytes; the remainder goes last.
        int offset = 0;
        // If maxChunkSize were 1000, a 2500-byte payload gives fields of 1000, 1000 and 500 bytes.
        // An exact 2000 gives two full fields with no empty tail, and an empty payload still sends
        // one empty field 6. A null payload fails here.
        while (this.payload.length > ChunkLimits.maxChunkSize + offset) {
            byte[] chunk = new byte[ChunkLimits.maxChunkSize];
            System.arraycopy(this.payload, offset, chunk, 0, ChunkLimits.maxChunkSize);
            fields.addElement(BinaryUtils.packBytesField(6, chunk));
            offset += ChunkLimits.maxChunkSize;
        }
        byte[] last = new byte[this.payload.length - offset];
        System.arraycopy(this.payload, offset, last, 0, this.payload.length - offset);
        fields.addElement(BinaryUtils.packBytesField(6, last));
        return fields;
    }
}
