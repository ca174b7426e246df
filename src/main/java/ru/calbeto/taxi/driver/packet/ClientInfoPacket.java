/*
 * Builds an outgoing packet of type 40 that carries credentials, a send state, and the state, id
 * and status of the current order. The constructor checks and stores the values and stamps
 * sessionId. buildFields then appends them as numbered fields after the base class fields. Fields
 * 8 and 7 go out only with an order id, and any packing failure turns the whole field list into
 * null.
 */
package ru.calbeto.taxi.driver.packet;

import java.util.TimeZone;
import java.util.Vector;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.BinaryUtils;
import ru.calbeto.connection.packet.Packet;
import ru.calbeto.connection.packet.ProtocolException;
import ru.calbeto.connection.packet.TypedPacket;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.support.misc.TextFormat;
import ru.calbeto.taxi.driver.resource.ResourceStore;

public final class ClientInfoPacket extends Packet implements TypedPacket {
    private String login = "";
    private String password = "";
    private int sendState = -1;
    private byte orderState = 0;
    private String orderId = "";
    private int orderStatus;
    private boolean hasOrder;

    /**
     * Only a null login or password is rejected here; empty strings pass, which is looser than the
     * login packet's check.
     */
    public ClientInfoPacket(String login, String password, int sendState, byte orderState, String orderId, int orderStatus) throws ProtocolException {
        this.type = 40;
        if (login == null || password == null) {
            throw new ProtocolException(ResourceStore.getString((short) 206));
        }
        this.login = login;
        this.password = password;
        this.sendState = sendState;
        // This is local wall-clock time in milliseconds: the zone's raw offset, without daylight
        // saving, is added to UTC, so at +03:00 the stamp is 10,800,000 ms ahead.
        this.sessionId = System.currentTimeMillis() + TimeZone.getDefault().getRawOffset();
        this.orderState = orderState;
        this.orderId = orderId;
        this.orderStatus = orderStatus;
        this.hasOrder = !TextFormat.isNullOrEmpty(orderId);
    }

    @Override
    protected final Vector buildFields() {
        try {
            Vector fields = super.buildFields();
            fields.addElement(BinaryUtils.packStringField(0, this.login));
            fields.addElement(BinaryUtils.packStringField(1, this.password));
            fields.addElement(BinaryUtils.packIntField(2, this.sendState));
            fields.addElement(BinaryUtils.packByteField(3, this.orderState));
            // hasOrder comes from the same emptiness test, so fields 8 and 7 are either both
            // sent or both absent.
            if (!TextFormat.isNullOrEmpty(this.orderId)) {
                fields.addElement(BinaryUtils.packStringField(8, this.orderId));
            }

            // Field 6 is always the constant 3 and field 5 the application version, whether or not
            // an order is present.
            fields.addElement(BinaryUtils.packByteField(6, (byte) 3));
            fields.addElement(BinaryUtils.packStringField(5, BaseApplication.appVersion));
            if (this.hasOrder) {
                fields.addElement(BinaryUtils.packIntField(7, this.orderStatus));
            }
            return fields;
        } catch (Exception e) {
            // Any packing error is shown to the user and null is returned instead of a partial
            // list, so callers must handle null.
            CameraHelper.showErrorToast("Fleet Packets", "Ошибка создания пакета: " + this.type, e);
            return null;
        }
    }
}
