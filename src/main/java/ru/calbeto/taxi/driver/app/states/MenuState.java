/*
 * Screen stack of kind 1 whose root is a command menu built once from three parallel arrays,
 * keeping only the commands the application allows. Constructing the stack asks the application's
 * notifier to update. When the stack is refreshed over no background, or over one of kind 2, the
 * navigator is disconnected first. The base refreshAll runs in every case, even when disconnecting
 * throws.
 */
package ru.calbeto.taxi.driver.app.states;

import java.util.Vector;

import ru.calbeto.app.commands.Command;
import ru.calbeto.app.data.Controller;
import ru.calbeto.app.controller.ScreenStack;
import ru.calbeto.app.controller.ScreenState;
import ru.calbeto.support.Logger;
import ru.calbeto.taxi.driver.R;
import ru.calbeto.taxi.driver.app.TaxiDriverApplication;
import ru.calbeto.taxi.driver.app.views.CommandMenu;
import ru.calbeto.taxi.driver.resource.ResourceStore;

public final class MenuState extends ScreenStack
{
    private CommandMenu menu;

    public MenuState(Controller controller) {
        super(controller);
        kind = 1; // Menu
        TaxiDriverApplication.getInstance().getNotifier().update();
    }

    @Override
    public final ScreenState getRoot() {
        if (menu == null) {
            Vector data = new Vector();
            // command ids, caption string ids and icons of the menu items, in the same order
            int[] items = {3, 247, 246, 22, 151, 25, 158, 24, 250, 37, 157, 245, 2};
            int[] captions = {141, 142, 143, 144, 345, 145, 9158, 146, 147, 148, 349, 149, 139};
            int[] icons = {R.drawable.move_online_64, R.drawable.areas_64, R.drawable.pretty_areas_64,
                    R.drawable.balance_64, R.drawable.cmd_qiwi_64, R.drawable.last_balance_operations_64,
                    R.drawable.cmd_properties, R.drawable.cake_for_sale_64, R.drawable.ask_call_64,
                    R.drawable.send_message_64, R.drawable.cmd_free_mms, R.drawable.last_news_64,
                    R.drawable.disconnect_64};
            // Index j picks the same position in all three arrays, so an item is added or removed
            // by editing each array at the same place.
            for (int j = 0; j < items.length; j++) {
                int cmd = items[j];
                // A skipped item leaves no gap; the menu just has fewer entries.
                if (TaxiDriverApplication.getInstance().isCodeAllowed(cmd)) { // если этот пункт разрешён
                    int icon = icons[j];
                    int caption = captions[j];
                    data.add(new Command(cmd, icon, ResourceStore.getString((short) caption)));
                }
            }
            menu = new CommandMenu(ResourceStore.getString((short) 140), data, null);
        }
        return menu;
    }

    @Override
    public final void refreshAll(ScreenStack background) {
        try {
            // Kind 2 is the value IdleState sets, so going back to an idle stack, or to none, ends
            // the server connection.
            if (background == null || background.getKind() == 2) {
                navigator.disconnect();
            }
        } catch (Exception e) {
            Logger.logError("Ошибка при отключении от сервера", e);
        }
        finally {
            super.refreshAll(background);
        }
    }
}
