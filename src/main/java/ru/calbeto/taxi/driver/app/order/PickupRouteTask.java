/*
 * Background task that opens a map route to the order's latitude and longitude, titled with
 * resource string 347. The start is the current GPS fix when it passes the checks, otherwise 0,0;
 * the order's coordinates are never used as the start here. The owner's fields are read when
 * doWork() runs, so the destination is the order's position at that moment.
 */
package ru.calbeto.taxi.driver.app.order;

import java.util.Vector;

import ru.calbeto.app.BackgroundTask;
import ru.calbeto.app.data.Controller;
import ru.calbeto.app.BinaryUtils;
import ru.calbeto.location.GpsTracker;
import ru.calbeto.location.MapLauncher;
import ru.calbeto.taxi.driver.resource.ResourceStore;

final class PickupRouteTask extends BackgroundTask {
        PickupRouteTask(OrderController orderDetailsController, int arg, Controller controller) {
            super(0);
            owner = orderDetailsController;
            callback = controller;
        }

        @Override
        protected final void doWork() {
            // GpsTracker.getPosition fills this vector, with latitude at index 0 and longitude at
            // index 1, and returns whether it succeeded.
            Vector vector = new Vector();
            double deviceLat = 0;
            double deviceLng = 0;
            // The size check must come before elementAt, so a short result cannot throw. A fix is
            // used only when latitude and longitude are not approximately equal.
            if (GpsTracker.getPosition(vector) && vector.size() >= 2 && !BinaryUtils.approxEquals(((Double) vector
                    .elementAt(0)).doubleValue(), ((Double) vector.elementAt(1)).doubleValue())) {
                deviceLat = ((Double) vector.elementAt(0)).doubleValue();
                deviceLng = ((Double) vector.elementAt(1)).doubleValue();
            } else {
                // Zeros are passed on as the start, so the map call still runs without a fix.
                deviceLat = 0.0D;
                deviceLng = 0.0D;
            }
            // The route runs from the device position, or zeros, to the controller's latitude and
            // longitude.
            MapLauncher.showRoute(callback, deviceLat, deviceLng, owner.latitude,
                    owner.longitude, ResourceStore.getString((short) 347));

        }

        private OrderController owner;
        private final Controller callback;
    }
