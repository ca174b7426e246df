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
    private String deviceId = "";
    private String token2 = "";
    private int appVersion = -1;
    private byte platform = 0;
    private String pushToken = "";
    private int userId;
    private boolean hasPushToken;

    public ClientInfoPacket(String deviceId, String token2, int appVersion, byte platform, String pushToken, int userId) throws ProtocolException {
        this.type = 40;
        // Only null is rejected here; unlike the login packet, empty strings pass.
        if (deviceId == null || token2 == null) {
            throw new ProtocolException(ResourceStore.getString((short) 206));
        }
        this.deviceId = deviceId;
        this.token2 = token2;
        this.appVersion = appVersion;
        // The session id is local wall-clock time: UTC plus the raw zone offset, without daylight
        // saving.
        this.sessionId = System.currentTimeMillis() + TimeZone.getDefault().getRawOffset();
        this.platform = platform;
        this.pushToken = pushToken;
        this.userId = userId;
        this.hasPushToken = !TextFormat.isNullOrEmpty(pushToken);
    }

    @Override
    protected final Vector buildFields() {
        try {
            Vector fields = super.buildFields();
            fields.addElement(BinaryUtils.packStringField(0, this.deviceId));
            fields.addElement(BinaryUtils.packStringField(1, this.token2));
            fields.addElement(BinaryUtils.packIntField(2, this.appVersion));
            fields.addElement(BinaryUtils.packByteField(3, this.platform));
            // hasPushToken comes from the same emptiness test, so fields 8 and 7 are either both
            // sent or both absent.
            if (!TextFormat.isNullOrEmpty(this.pushToken)) {
                fields.addElement(BinaryUtils.packStringField(8, this.pushToken));
            }

            fields.addElement(BinaryUtils.packByteField(6, (byte) 3));
            fields.addElement(BinaryUtils.packStringField(5, BaseApplication.appVersion));
            if (this.hasPushToken) {
                fields.addElement(BinaryUtils.packIntField(7, this.userId));
            }
            return fields;
        } catch (Exception e) {
            CameraHelper.showErrorToast("Fleet Packets", "Ошибка создания пакета: " + this.type, e);
            return null;
        }
    }
}
