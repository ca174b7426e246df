/*
 * Shows a list of commands with a title line and an optional default button, all taken from a
 * ListState model. A tap on a list row or on the default button ends in runCommand. If the model
 * has a CommandHandler, runCommand hands the command to it and the screen stays. Otherwise it
 * passes the code to the model's panel and removes the model from the navigator. The processing
 * flag links runCommand and detach, so a model already removed by runCommand is not removed again
 * when the screen detaches.
 */
package ru.calbeto.app.controller;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Iterator;

import ru.calbeto.app.AppActivity;
import ru.calbeto.app.adapter.ListItemAdapter;
import ru.calbeto.app.commands.Command;
import ru.calbeto.app.commands.CommandHandler;
import ru.calbeto.app.data.Controller;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.support.misc.TextSizer;
import ru.calbeto.taxi.driver.R;
import ru.calbeto.taxi.driver.resource.ResourceStore;

public final class CommandListController extends AppViewController
        implements AdapterView.OnItemClickListener {
    /**
     * Once true it stays true, and detach then skips its own removal.
     */
    private boolean processing = false;

    // For command options:
    private int itemLayoutId;
    private int imageId;
    private int textId;

    // For the top text line:
    private int titleTextId;

    // The default button:
    private int defaultButtonId;

    // The main list view
    private int listId;

    public CommandListController(AppActivity app, Controller controller,
            ScreenStack navigator, AbsListView mainView,
            ListState listModel, int itemXmlId, int imageResourceId,
            int textResourceId, int bottomButtonId, int defaultButtonResourceId,
            int titleResourceId) {
        super(app, controller, navigator, mainView, listModel);
        // Each id used by onShow is a fixed resource id assigned here.
        this.listId = R.id.id_cmdl_list;
        this.titleTextId = R.id.id_cmdl_i_text;
        this.defaultButtonId = R.id.id_cmdl_bottom_button_default;
        this.itemLayoutId = R.layout.list_item_command;
        this.imageId = R.id.id_lim_image;
        this.textId = R.id.id_lim_text;
    }

    /**
     * The full code is passed to the panel, but only its low 8 bits decide whether the panel is
     * called. Code 7 reaches it, while code 256 (256 & 255 = 0) does not, though the model is
     * still removed.
     */
    final void runCommand(Command cmd) {
        ListState lm = (ListState) getState();
        CommandHandler handler = lm.dataSource;
        if (handler != null) {
            handler.handleCommand(cmd, lm);
            return;
        }
        // Set before removal so that detach does not remove the model a second time.
        this.processing = true;
        // removeModel sits in finally, so the screen is removed even when the panel throws.
        try {
            if ((cmd.code & 255) != 0 && lm.panel != null) {
                lm.panel.onItemSelected(cmd.code);
            }
        } finally {
            this.navigator.removeModel(lm);
        }
    }

    @Override
    public final void onShow() {
        super.onShow();

        // Set this main (item description) text:
        if (this.titleTextId != 0) {
            TextView tv = (TextView) this.activity
                    .findViewById(this.titleTextId);
            if (tv != null) {
                TextSizer.applyMainTextSize(tv);
                tv.setText(getState().getTitle());
            }
        }

        // And the item info:
        if (this.listId != 0) {
            ListState lm = (ListState) getState();
            // Rows are built from the model's items, and onItemClick indexes the same items by row
            // position.
            ListItemAdapter adapter = new ListItemAdapter(this.activity,
                    this.itemLayoutId, this.imageId, this.textId,
                    lm.items, lm.expanded, lm.listener);
            View v = this.activity.findViewById(this.listId);
            if (v != null) {
                ((ListView) v).setAdapter(adapter);
                ((ListView) v).setOnItemClickListener(this);
            }
        }

        // The default button:
        if (this.defaultButtonId != 0) {
            View v = this.activity.findViewById(this.defaultButtonId);
            if (v != null && v instanceof Button) {
                // Size ...
                TextSizer.applyButtonTextSize((Button) v);
                // Hide button by default (requires a custom command)...
                ListState lm = (ListState) getState();
                // A non-negative selectedIndex is taken as a command code, not a list position.
                // The first item whose code equals it is used; if none does, a new Command with
                // that code and a label from ResourceStore is made. For example, selectedIndex 7
                // with items coded 3 and 7 binds the button to the second item.
                if (lm.selectedIndex >= 0) {
                    // Link default button...
                    int selectedIndex = lm.selectedIndex;
                    Command cmd = null;
                    Iterator iterator = ((ListState) getState()).items
                            .iterator();
                    while (iterator.hasNext()) {
                        Command dCmd = (Command) iterator.next();
                        if (dCmd.code == selectedIndex) {
                            cmd = dCmd;
                            break;
                        }
                    }
                    if (cmd == null) {
                        cmd = new Command(selectedIndex, 0, ResourceStore
                                .getStringByCode(selectedIndex));
                    }
                    if (cmd != null) {
                        ((Button) v).setText(cmd.label);
                        ((Button) v).setOnClickListener(
                                new DefaultCommandListener(this, cmd));
                    }
                } else {
                    // A negative selectedIndex hides the button.
                    v.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public final void detach() {
        // Removes the model when the screen goes away without runCommand having done so; the flag
        // also stops a second removal on a repeated detach.
        if (!this.processing) {
            this.processing = true;
            this.navigator.removeModel(getState());
        }
        getState();
        super.detach();
    }

    @Override
    public final void onItemClick(AdapterView parent, View v,
            int position, long id) {
        // Errors from the command are reported and swallowed, so they do not propagate out of the
        // click callback.
        try {
            runCommand((Command) ((ListState) getState()).items
                    .elementAt(position));
        } catch (Exception exc) {
            CameraHelper.reportError("Ошибка при выборе команды из списка", exc);
        }
    }

}
