/*
 * Opens a grid screen and checks its cell colours, how recycled cells are reset, and its timed
 * refresh. Colours are compared as ARGB integers resolved from the activity's theme, and a cell
 * with no level must have no background. The refresh part keeps the current ScreenState, waits for
 * the type 67 request, then requires a new ScreenState showing the grid and a further request.
 */
package ru.calbeto.taxi.driver.app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.app.controller.ScreenState;
import ru.calbeto.taxi.driver.R;
import ru.calbeto.taxi.driver.app.AppHost;
import stub.DispatchServer;

/** Type 2 opens a grid, its cells coloured by level from the theme, refreshed (type 67) after its timeout. */
@RunWith(RobolectricTestRunner.class)
public class GridScreenTest {

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    @Test
    public void theGridShowsColouredCellsAndAsksForItsRefresh() throws Exception {
        server = AppHost.server();
        host = new AppHost(server);
        assertTrue(host.online());

        assertTrue(Screens.open(host, server, "grid", "Test grid"));
        assertTrue(host.showsText("Cell 4", 20000));
        ViewGroup grid = host.top().findViewById(R.id.grid_cell_layout);
        // Four cells, one child view each.
        assertEquals(4, grid.getChildCount());
        assertEquals(themeColor(R.attr.extra_color__green_background), background(grid.getChildAt(0)));
        assertEquals(themeColor(R.attr.extra_color__red_background), background(grid.getChildAt(1)));
        // The third cell has no level, so no background at all.
        assertNull(grid.getChildAt(2).getBackground());
        // The green row, recycled by the grid for the plain third cell, shows it plain.
        TextView plain = grid.getChildAt(2).findViewById(R.id.id_grid_cell_main);
        // Handing the green first cell in as convertView makes the adapter reuse it for the plain
        // cell; it must clear the background and reset the text colour, or the green would carry
        // over.
        View recycled = ((GridView) grid).getAdapter().getView(2, grid.getChildAt(0), grid);
        assertNull(recycled.getBackground());
        assertEquals(plain.getCurrentTextColor(), ((TextView) recycled.findViewById(R.id.id_grid_cell_main)).getCurrentTextColor());

        // After its 2 s the grid asks for itself by id; the stand-in's answer replaces it, and it asks again.
        ScreenState first = host.service.getTopPresentation();
        // The request's first field is 14.
        assertEquals(14, host.awaitPacket(server, 67, 20000).u16(0));
        assertTrue(host.runUntil(() -> host.service.getTopPresentation() != first
                && host.texts().contains("Cell 4"), 20000));
        // The grid is replaced by a different ScreenState object, not updated in place.
        assertNotSame(first, host.service.getTopPresentation());
        // A second request shows the timer runs again for the new grid.
        assertNotNull(host.awaitPacket(server, 67, 20000));
    }

    private Integer background(View cell) {
        // null for no background or one that is not a plain colour, so assertEquals compares two
        // Integers.
        return cell.getBackground() instanceof ColorDrawable ? ((ColorDrawable) cell.getBackground()).getColor() : null;
    }

    private Integer themeColor(int attr) {
        Activity activity = host.top();
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final colour value; the assert fails if the
        // theme lacks the attribute.
        assertTrue(activity.getTheme().resolveAttribute(attr, value, true));
        return value.data;
    }
}
