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
        OrderController.getInstance().setOrderId(pos.extra.description);
        OrderController.getInstance().setScheduledTime(pos.extra.orderId);
        OrderController.getInstance().setNote(pos.extra.zone);
        OrderController.getInstance().setBaseFare(pos.extra.price);
        OrderController.getInstance().setTariff(pos.extra.details);
        if (pos.extra.hasOffer) {
            OrderController.getInstance().setSurcharge(new DiscountTariff(-1, pos.extra.offerNote, (byte) 3, pos.extra.offerType, pos.extra.offerPrice, true));
        }
        // The waiting step's free minutes are the grace period only when that step has no base
        // fare; a null step or one with a base fare gives 0. For example threshold 5 and base 0
        // give 5, threshold 5 and base 50 give 0.
        OrderController.getInstance().setGraceMinutes(pos.extra.pickup != null && BinaryUtils.approxEquals(pos.extra.pickup.getBaseFare(), 0.0) ?
                pos.extra.pickup.getThresholdKm() : 0);
        // Extras from an earlier order are cleared first, so the stops of this packet do not pile
        // up on old ones.
        if (OrderController.getInstance().getExtras() != null) {
            OrderController.getInstance().getExtras().removeAllElements();
        }
        Vector extras = pos.extra.stops;
        if (extras != null) {
            for (int i = 0; i < extras.size(); i++) {
                // Every element of stops must be a Tariff, or the cast throws ClassCastException.
                OrderController.getInstance().addExtra((Tariff) extras.elementAt(i));
            }
        }
        OrderController.getInstance().setRateTable(pos.extra.pickup);
        OrderController.getInstance().setExtraRate(pos.extra.dropoff);
        OrderController.getInstance().setWaitMinutes(pos.extra.luggage);
        OrderController.getInstance().setWaitLimit(pos.extra.passengers);
        OrderController.getInstance().setUseServerTime(pos.extra.urgent);
        OrderController.getInstance().setFeeWaived(pos.extra.confirmed);
        OrderController.getInstance().setHasBonus(pos.extra.hidden);
        OrderController.getInstance().setMaxPrice(pos.extra.tip);
        OrderController.getInstance().setDestinationFlag(pos.extra.airConditioned);
        if (pos.extra.modified) {
            // The fourth argument is true exactly when waitTime is 0.
            OrderController.getInstance().setPayment(pos.extra.comment, pos.extra.paymentType, pos.extra.bonus, pos.extra.waitTime == 0, pos.extra.waitTime);
        }
        OrderController.getInstance().infoText = pos.infoText;
        OrderController.getInstance().setLimit(pos.extra.cashless, pos.extra.serviceClass, pos.extra.clientPhone);
        if (pos.extra.needsRefresh) {
            OrderController.getInstance().setStatus(pos.extra.sequence);
        }
        if (pos.extra.changed) {
            OrderController.getInstance().setTaxRate(pos.extra.state, pos.extra.distance, pos.extra.address);
            // The second price is fare less a reduction: state 0 subtracts distance as an amount,
            // any other state subtracts distance percent of fare. For fare 200 and distance 10
            // this gives 190 for state 0 and 180 otherwise. Without the changed flag both prices
            // equal fare.
            OrderController.getInstance().setStartPrice(pos.extra.fare, pos.extra.fare - (pos.extra.state == 0 ? pos.extra.distance : (pos.extra.fare * pos.extra.distance / 100.0)));
        } else {
            OrderController.getInstance().setStartPrice(pos.extra.fare, pos.extra.fare);
        }
        OrderController.getInstance().setAddressPoint(pos.hasAddress, pos.latitude, pos.longitude);
        OrderController.getInstance().setPoint(pos.hasPoint, pos.pointLat, pos.pointLng);
        orderType = pos.extra.rating;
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
