/*
 * Maps incoming packet type codes to the driver app's packet classes by overriding three creation
 * hooks of PacketParser. createPacket chooses by the type code, and createDefaultPacket by a
 * second code read from inside the data. createLogonResult always yields a ParamsMessage. Codes
 * missing from either switch fall back to the parser's own handling.
 */
package ru.calbeto.taxi.driver.packet;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.connection.packet.Packet;
import ru.calbeto.connection.packet.PacketParser;
import ru.calbeto.connection.packet.ProtocolException;
import ru.calbeto.connection.packet.SimplePacket;

public final class PacketFactory extends PacketParser {
    @Override
    protected final Packet createPacket(int type, byte[] body) throws ProtocolException {
        Packet packet;
        switch (type) {
            case 13:
                packet = new OrderChangeMessage(body);
                break;
            case 25:
                packet = new FlagPacket(body);
                break;
            case 28:
                packet = new PhotoInspectionMessage(body);
                break;
            case 30:
                packet = new ServiceDataMessage(body);
                break;
            case 51:
                packet = new ArrivalTimePacket(body);
                break;
            case 62:
                packet = new ItemsPacket(body);
                break;
            case 70:
                packet = new ByteResultMessage(body);
                break;
            case 73:
                packet = new ResponseCodeMessage(body);
                break;
            case 75:
                // Type 75 gets no body parsing: the body bytes are ignored and a bare SimplePacket
                // of that type is returned.
                packet = new SimplePacket(75);
                break;
            case 78:
                packet = new UpdateFilePacket(body);
                break;
            case 79:
                packet = new UpdatePartPacket(body);
                break;
            case 80:
                packet = new NoticePacket(body);
                break;
            default:
                // Every other type code is handed to the base parser, which then decides what an
                // unrecognised code produces.
                packet = super.createPacket(type, body);
                break;
        }
        return packet;
    }

    @Override
    protected final Packet createDefaultPacket(int defaultValue, byte[] data) {
        // The subtype is read as an int starting at byte offset 14 of the data; for example, a
        // value of 17 yields an OrderPacket.
        int sub = BinaryUtils.readIntAt(data, 14);
        Packet packet;
        switch (sub) {
            case 6:
                packet = new PositionPacket(data);
                break;
            case 17:
                packet = new OrderPacket(data);
                break;
            case 18:
                packet = new FormPacket(data);
                break;
            case 20:
                packet = new ItemPacket(data);
                break;
            case 22:
                packet = new ProfilePacket(data);
                break;
            case 23:
                packet = new ListPacket(data);
                break;
            default:
                packet = super.createDefaultPacket(defaultValue, data);
                break;
        }
        return packet;
    }

    @Override
    protected final Packet createLogonResult(byte[] data) {
        // Unlike the other hooks this one has no switch, so every logon result is decoded as a
        // ParamsMessage.
        return new ParamsMessage(data);
    }
}
