package ru.calbeto.taxi.driver.app.states;

import java.util.Vector;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.BinaryUtils;
import ru.calbeto.app.data.Controller;
import ru.calbeto.app.controller.ScreenStack;
import ru.calbeto.app.controller.ScreenState;
import ru.calbeto.taxi.driver.app.TaxiMeter;
import ru.calbeto.taxi.driver.app.order.DiscountTariff;
import ru.calbeto.taxi.driver.app.order.OrderController;
import ru.calbeto.taxi.driver.app.order.Tariff;
import ru.calbeto.taxi.driver.packet.PositionPacket;

/**
 * Stack of kind 6 that copies the order carried in a position packet into the shared
 * OrderController when it is constructed.
 */
public final class OrderState extends ScreenStack
{
    private byte orderType; // type of order

    /**
     * pos and pos.extra must not be null; both are dereferenced without a check.
     */
    public OrderState(Controller controller, PositionPacket pos) {
        super(controller);
        kind = 6; // Order
        OrderController.getInstance().setOrderId(pos.extra.orderCode);
        OrderController.getInstance().setScheduledTime(pos.extra.scheduledTime);
        OrderController.getInstance().setNote(pos.extra.note);
        OrderController.getInstance().setBaseFare(pos.extra.fareBase);
        OrderController.getInstance().setTariff(pos.extra.tariff);
        if (pos.extra.hasSurcharge) {
            OrderController.getInstance().setSurcharge(new DiscountTariff(-1, pos.extra.surchargeLabel, (byte) 3, pos.extra.surchargeMode, pos.extra.surchargeValue, true));
        }
        // The waiting step's free minutes are the grace period only when that step has no base
        // fare; a null step or one with a base fare gives 0. For example threshold 5 and base 0
        // give 5, threshold 5 and base 50 give 0.
        OrderController.getInstance().setGraceMinutes(pos.extra.rateTable != null && BinaryUtils.approxEquals(pos.extra.rateTable.getBaseFare(), 0.0) ?
                pos.extra.rateTable.getFreeMinutes() : 0);
        // Extras from an earlier order are cleared first, so the items of this packet do not pile
        // up on old ones.
        if (OrderController.getInstance().getExtras() != null) {
            OrderController.getInstance().getExtras().removeAllElements();
        }
        Vector extras = pos.extra.extraItems;
        if (extras != null) {
            for (int i = 0; i < extras.size(); i++) {
                // Every element of extraItems must be a Tariff, or the cast throws ClassCastException.
                OrderController.getInstance().addExtra((Tariff) extras.elementAt(i));
            }
        }
        OrderController.getInstance().setRateTable(pos.extra.rateTable);
        OrderController.getInstance().setExtraRate(pos.extra.extraRate);
        OrderController.getInstance().setWaitMinutes(pos.extra.waitMinutes);
        OrderController.getInstance().setWaitLimit(pos.extra.waitLimitMinutes);
        OrderController.getInstance().setUseServerTime(pos.extra.useServerTime);
        OrderController.getInstance().setFeeWaived(pos.extra.feeWaived);
        OrderController.getInstance().setHasBonus(pos.extra.hasBonus);
        OrderController.getInstance().setMinPrice(pos.extra.minPrice);
        OrderController.getInstance().setDestinationFlag(pos.extra.hasDestination);
        if (pos.extra.hasPayment) {
            // The fourth argument is true exactly when bonusKind is 0.
            OrderController.getInstance().setPayment(pos.extra.paymentLabel, pos.extra.paymentMode, pos.extra.paymentValue, pos.extra.bonusKind == 0, pos.extra.bonusKind);
        }
        OrderController.getInstance().infoText = pos.infoText;
        OrderController.getInstance().setLimit(pos.extra.limitEnabled, pos.extra.limitKind, pos.extra.limitLabel);
        if (pos.extra.hasStatus) {
            OrderController.getInstance().setStatus(pos.extra.status);
        }
        if (pos.extra.hasTaxRate) {
            OrderController.getInstance().setTaxRate(pos.extra.taxMode, pos.extra.taxValue, pos.extra.taxLabel);
            // The second price is the start price less tax: tax mode 0 subtracts taxValue as an
            // amount, any other mode subtracts taxValue percent of the start price. For 200 and a
            // taxValue of 10 this gives 190 for mode 0 and 180 otherwise. Without the hasTaxRate
            // flag both prices equal the start price.
            OrderController.getInstance().setStartPrice(pos.extra.startPrice, pos.extra.startPrice - (pos.extra.taxMode == 0 ? pos.extra.taxValue : (pos.extra.startPrice * pos.extra.taxValue / 100.0)));
        } else {
            OrderController.getInstance().setStartPrice(pos.extra.startPrice, pos.extra.startPrice);
        }
        OrderController.getInstance().setAddressPoint(pos.hasAddress, pos.latitude, pos.longitude);
        OrderController.getInstance().setPoint(pos.hasPoint, pos.pointLat, pos.pointLng);
        orderType = pos.extra.orderType;
    }

    @Override
    public final ScreenState getRoot() {
        // Reuses the controller's current screen; only when none is set is one selected for this
        // stack.
        ScreenState state = OrderController.getInstance().getCurrentScreen();
        if (state == null) {
            state = OrderController.getInstance().selectScreen(navigator, this);
        }
        return state;
    }

    @Override
    public final void refreshAll(ScreenStack background) {
        // Nothing is done when the stack behind is another OrderState. Otherwise the root is
        // refreshed, then the base refresh runs, then the service gets the onorder closed notice.
        if (!(background instanceof OrderState))
        {
            getRoot().refresh();
            super.refreshAll(background);
            BaseApplication.getInstance().getService().broadcast("ru.maxima.taxi.driver", "onorder", "closed");
        }
    }
    
    
    @Override
    protected final boolean isAllowed(Vector orderStates) {
        // A null or empty list allows this stack in any order state; otherwise the current order
        // state must equal one of the listed values, each of which must be a Byte.
        if (orderStates != null && orderStates.size() != 0) {
            for (int i = 0; i < orderStates.size(); i++) {
                byte state = ((Byte) orderStates.elementAt(i)).byteValue();
                if (OrderController.getInstance().getOrderState() == state) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    public final byte getOrderType() {
        return orderType;
    }

    /**
     * The driver confirmed the end of the trip and the meter is stopped. Taking the meter off this
     * stack fires its event, on which OrderController saves the trip and applies button 18.
     */
    public final void onSelected(TaxiMeter meter) {
        pop(meter);
    }
}
