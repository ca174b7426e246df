/*
 * Background task that opens a map route to the order's destination point (pointLat, pointLng),
 * titled with resource string 348. doWork() picks the start in order: the current GPS fix, then
 * the order's latitude and longitude when addressEnabled is set, then 0,0. The owner's fields are
 * read when the task runs, not when it is built, so they reflect the order at that moment.
 */
package ru.calbeto.taxi.driver.app.order;

import java.util.Vector;

import ru.calbeto.app.BackgroundTask;
import ru.calbeto.app.data.Controller;
import ru.calbeto.app.BinaryUtils;
import ru.calbeto.location.GpsTracker;
import ru.calbeto.location.MapLauncher;
import ru.calbeto.taxi.driver.resource.ResourceStore;

final class DestinationRouteTask extends BackgroundTask {
        DestinationRouteTask(OrderController orderDetailsController, int arg, Controller controller) {
            super(0);
            owner = orderDetailsController;
            callback = controller;
        }

        @Override
        protected final void doWork() {
            // GpsTracker.getPosition fills this vector, with latitude at index 0 and longitude at
            // index 1, and returns whether it succeeded.
            Vector vector = new Vector();
            double startLat = 0;
            double startLng = 0;
            // Prefer the device position, then the order address, else zero coordinates.
            if (GpsTracker.getPosition(vector) && vector.size() >= 2 && !BinaryUtils.approxEquals(((Double) vector
                    .elementAt(0)).doubleValue(), ((Double) vector.elementAt(1)).doubleValue())) {
                startLat = ((Double) vector.elementAt(0)).doubleValue();
                startLng = ((Double) vector.elementAt(1)).doubleValue();
            } else if (owner.addressEnabled && !BinaryUtils.approxEquals(owner.latitude,
                    owner.longitude)) {
                startLat = owner.latitude;
                startLng = owner.longitude;
            } else {
                startLat = 0.0D;
                startLng = 0.0D;
            }

            // Unlike PickupRouteTask, the route ends at pointLat and pointLng, and it may start from
            // the order's own coordinates.
            MapLauncher.showRoute(callback, startLat, startLng, owner.pointLat,
                    owner.pointLng, ResourceStore.getString((short) 348));
        }

        private OrderController owner;
        private final Controller callback;
    }
