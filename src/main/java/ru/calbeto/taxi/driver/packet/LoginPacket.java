/*
 * Builds the type 0 login packet: credentials and a command code, the local time, the client
 * version, a resource setting and three resource flags, then a replay of the order execution
 * journal. The constructor only validates and stores its inputs. buildFields produces the byte
 * layout, starting from the base class fields and appending to them. It walks the journal stages
 * through OrderJournal and turns each into a hand-built field 14. Any exception, including an
 * unknown stage, aborts the build and yields null.
 */
package ru.calbeto.taxi.driver.packet;

import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.app.data.ImageHolder;
import ru.calbeto.connection.packet.Packet;
import ru.calbeto.connection.packet.ProtocolException;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.support.misc.TextFormat;
import ru.calbeto.taxi.driver.app.TaxiDriverApplication;
import ru.calbeto.taxi.driver.app.order.OrderJournal;
import ru.calbeto.taxi.driver.app.order.SurchargeQuote;
import ru.calbeto.taxi.driver.app.order.Trip;
import ru.calbeto.taxi.driver.resource.ResourceStore;

public final class LoginPacket extends Packet {

    private String login = "";
    private String password = "";
    private int sendState = -1;
    private OrderJournal orderLog;

    public LoginPacket(String login, String password, int cmd, OrderJournal orderLog) throws ProtocolException {
        this.type = 0;
        // Both null and empty values are refused here, which is stricter than the client info
        // packet; the cmd argument is later sent as field 2.
        if (TextFormat.isNullOrEmpty(login) || TextFormat.isNullOrEmpty(password)) {
            throw new ProtocolException("Не задан логин или пароль");
        }
        this.login = login;
        this.password = password;
        this.sendState = cmd;
        this.orderLog = orderLog;
    }

    @Override
    protected final Vector buildFields() {
        try {
            Vector fields = super.buildFields();
            fields.addElement(BinaryUtils.packStringField(0, this.login));
            fields.addElement(BinaryUtils.packStringField(1, this.password));
            fields.addElement(BinaryUtils.packIntField(2, this.sendState));
            // Field 3 is UTC milliseconds plus the default zone's raw offset, so daylight saving
            // is not reflected.
            fields.addElement(BinaryUtils.packLongField(3, System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()));
            fields.addElement(BinaryUtils.packStringField(5, TaxiDriverApplication.appVersion));
            fields.addElement(BinaryUtils.packByteField(6, (byte) 3));
            // Field 9 falls back to 0 when resource 20007 has no integer value.
            fields.addElement(BinaryUtils.packIntField(9, ResourceStore.getInt((short) 20007, 0)));
            ImageHolder preload = ResourceStore.getResource((short) 20000);
            // Fields 11 to 13 carry the flags byte of three preloaded resources, or 0 for one that
            // is missing, so all three fields are always sent.
            fields.addElement(BinaryUtils.packByteField(11, preload == null ? (byte) 0 : preload.flags));
            preload = ResourceStore.getResource((short) 20001);
            fields.addElement(BinaryUtils.packByteField(12, preload == null ? (byte) 0 : preload.flags));
            preload = ResourceStore.getResource((short) 20003);
            fields.addElement(BinaryUtils.packByteField(13, preload == null ? (byte) 0 : preload.flags));

            if (this.orderLog != null) {
                // Each journal stage is sent as field 14 followed by its length and records.
                for (byte stage = this.orderLog.getStage(); stage != 0; stage = this.orderLog.stageAt(stage)) {
                    Vector data = new Vector();
                    long stageTime;
                    // Stages 1 to 6 each produce one record with a single timestamp from the
                    // matching journal getter; stage 7 produces a trip summary plus one record per
                    // surcharge item.
                    switch (stage) {
                        case 1:
                            stageTime = this.orderLog.getCreatedAt();
                            // Stage record layout: stage byte, order id (str16), then the stage time.
                            data.addElement(BinaryUtils.concatArrays(new byte[][]{{stage}, BinaryUtils.packUtf8String(this.orderLog.getOrderId()),
                                    BinaryUtils.longToBytes(stageTime)}));
                            break;
                        case 2:
                            stageTime = this.orderLog.getPickupTime();
                            data.addElement(BinaryUtils.concatArrays(new byte[][]{{stage}, BinaryUtils.packUtf8String(this.orderLog.getOrderId()),
                                    BinaryUtils.longToBytes(stageTime)}));
                            break;
                        case 3:
                            stageTime = this.orderLog.getDropTime();
                            data.addElement(BinaryUtils.concatArrays(new byte[][]{{stage}, BinaryUtils.packUtf8String(this.orderLog.getOrderId()),
                                    BinaryUtils.longToBytes(stageTime)}));
                            break;
                        case 4:
                            stageTime = this.orderLog.getReachTime();
                            data.addElement(BinaryUtils.concatArrays(new byte[][]{{stage}, BinaryUtils.packUtf8String(this.orderLog.getOrderId()),
                                    BinaryUtils.longToBytes(stageTime)}));
                            break;
                        case 5:
                            stageTime = this.orderLog.getPaymentTime();
                            data.addElement(BinaryUtils.concatArrays(new byte[][]{{stage}, BinaryUtils.packUtf8String(this.orderLog.getOrderId()),
                                    BinaryUtils.longToBytes(stageTime)}));
                            break;
                        case 6:
                            stageTime = this.orderLog.getStartTime();
                            data.addElement(BinaryUtils.concatArrays(new byte[][]{{stage}, BinaryUtils.packUtf8String(this.orderLog.getOrderId()),
                                    BinaryUtils.longToBytes(stageTime)}));
                            break;
                        case 7:
                            // The stage 7 record is the stage byte and order id, then doubles as
                            // raw IEEE bits in 8 bytes, ints in 4 and booleans as one byte 1 or 0.
                            // After the id it holds 87 more bytes, so for id "A-1" it totals 1 + 2
                            // + 3 + 87 = 93.
                            Trip trip = this.orderLog.toSnapshot();
                            data.addElement(BinaryUtils.concatArrays(new byte[][]{{stage}, BinaryUtils.packUtf8String(this.orderLog.getOrderId()),
                                    BinaryUtils.longToBytes(Double.doubleToLongBits(trip.getFare())), BinaryUtils.longToBytes(Double.doubleToLongBits(trip.getWaitingCost())),
                                    BinaryUtils.intToBytes(trip.getGraceMinutes()), BinaryUtils.intToBytes(trip.getWaitMinutes()), {trip.isMetered() ? (byte) 1 : (byte) 0},
                                    BinaryUtils.longToBytes(Double.doubleToLongBits(trip.getMeterFare())), BinaryUtils.longToBytes(Double.doubleToLongBits(trip.getBaseFare())),
                                    BinaryUtils.longToBytes(Double.doubleToLongBits(trip.getBillableDistance())), BinaryUtils.longToBytes(Double.doubleToLongBits(trip.getBillableTime())),
                                    BinaryUtils.longToBytes(Double.doubleToLongBits(trip.getIdleTime())), BinaryUtils.intToBytes(trip.getWaitLimitMinutes()), {trip.isAutoCompleted() ? (byte) 1 : (byte) 0},
                                    {trip.hasManualPrice() ? (byte) 1 : (byte) 0}, BinaryUtils.longToBytes(Double.doubleToLongBits(trip.getManualPrice())), BinaryUtils.longToBytes(Double.doubleToLongBits(trip.getBonusAmount()))}));
                            // A null item list sends no item records; otherwise each
                            // SurchargeQuote adds a 16-byte record: count, surcharge as an int,
                            // and amount as double bits.
                            if (trip.getItems() != null) {
                                Enumeration items = trip.getItems().elements();
                                while (items.hasMoreElements()) {
                                    SurchargeQuote item = (SurchargeQuote) items.nextElement();
                                    // intValue truncates toward zero, so a surcharge of 12.9 is
                                    // sent as 12.
                                    data.addElement(BinaryUtils.concatArrays(new byte[][]{BinaryUtils.intToBytes(item.getCount()), BinaryUtils.intToBytes(Double.valueOf(item.getSurcharge()).intValue()),
                                            BinaryUtils.longToBytes(Double.doubleToLongBits(item.getAmount()))}));
                                }
                            }
                            break;
                        default:
                            // An unknown stage code has no time to send; the exception is caught
                            // below, so the whole build returns null rather than skipping the
                            // stage.
                            throw new Exception("В журнале выполнения заказа данная информация не имеет отметки времени: " + stage);
                    }

                    // With one 93-byte stage 7 record and two items of 16 bytes, totalLen is 93 +
                    // 16 + 16 = 125.
                    int totalLen = 0;
                    for (int i = 0; i < data.size(); i++) {
                        totalLen += ((byte[]) data.elementAt(i)).length;
                    }
                    // Field 14 is written by hand as type, total length, then the records as
                    // separate elements. totalLen must therefore equal the sum of what follows.
                    // The order id goes as a 2-byte length and its bytes, so a stage 1–6 record
                    // for id "A-1" is 1 + 2 + 3 + 8 = 14 bytes.
                    fields.addElement(BinaryUtils.shortToBytes(14));
                    fields.addElement(BinaryUtils.shortToBytes(totalLen));
                    for (int i = 0; i < data.size(); i++) {
                        fields.addElement((byte[]) data.elementAt(i));
                    }
                    data.removeAllElements();
                }
            }
            return fields;
        } catch (Exception e) {
            // The error is shown to the user and null is returned; the partial field list built so
            // far is dropped.
            CameraHelper.showErrorToast(TaxiDriverApplication.appName, "Ошибка при создании пакета: " + this.getType(), e);
            return null;
        }
    }
}
