/*
 * Drives a choice screen with two buttons and pushed chooser lists. onShow turns code lists
 * already in the model into options through addCommands. For an empty list with a positive request
 * id and nonzero flag, it registers the id as pending and fetches it through TableCache, showing a
 * loading message when no table comes back at once. onTableReceived rebuilds basicCommands or
 * extraCommands from each reply, records labels in the shared titleCache and posts a
 * ButtonsUpdater. A choice ends in selectCommand, which for code 7 runs performCommand to hand the
 * code to the model and remove it from the navigator.
 */
package ru.calbeto.app.controller;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import ru.calbeto.app.AppActivity;
import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.IntProvider;
import ru.calbeto.app.commands.Command;
import ru.calbeto.app.commands.CommandMenuType;
import ru.calbeto.app.data.Controller;
import ru.calbeto.app.data.Record;
import ru.calbeto.app.data.Table;
import ru.calbeto.app.data.TableCache;
import ru.calbeto.app.data.TableListener;
import ru.calbeto.support.misc.TextFormat;
import ru.calbeto.support.misc.TextSizer;
import ru.calbeto.taxi.driver.app.views.ItemSelectListener;
import ru.calbeto.taxi.driver.resource.ResourceStore;

/**
 * Controller for a TimedRequest. It gathers options from the model's code lists, or fetches them
 * as tables by request id when those lists are empty. The first button runs the first option; the
 * second opens a chooser. pendingTableIds holds table ids still awaited and pendingRecordKeys holds
 * record keys. The buttons are not updated while either table request is pending.
 */
public class CommandViewController extends AppViewController
        implements IntProvider, TableListener, ItemSelectListener {
    /**
     * Options from the model's main code list or from the latest main table reply; each main reply
     * replaces the whole vector.
     */
    protected Vector basicCommands;
    private int firstButtonId;
    private short recordTableId;
    /**
     * Adjusted time of the last pending registration or refresh; isStale measures from it.
     */
    protected long lastUpdateTime;
    /**
     * Built on first need with code 255 and reused by every later chooser.
     */
    protected Command cancelCommand;
    protected Vector extraCommands;

    protected AdapterView.OnItemClickListener itemClickListener = new ItemClickHandler(
            this);
    /**
     * Mirrors whether the loading message is up, so setLoading reacts only to changes.
     */
    private boolean loading;
    protected int mainViewId;
    /**
     * Passed to every ListState this controller pushes.
     */
    private CommandMenuType commandType;
    protected Vector pendingTableIds = new Vector();
    protected Vector pendingRecordKeys = new Vector();
    private int secondButtonId;
    /**
     * Maps an Integer code to its label. onShow replaces it with the model's extras, which may be
     * null, so each method that reads it creates it when null. A label already present is kept
     * over later table text.
     */
    private Hashtable titleCache;
    protected int titleTextId;

    public CommandViewController(AppActivity owner, Controller controller,
            ScreenStack navigator, View rootView,
            TimedRequest commandScreen,
            CommandMenuType commandType, int mainViewId,
            int firstButtonResourceId, int secondButtonResourceId,
            int titleTextResourceId) {
        super(owner, controller, navigator, rootView,
                commandScreen);
        new StateWatcher(this);
        this.basicCommands = new Vector();
        this.extraCommands = new Vector();
        this.mainViewId = mainViewId;
        this.firstButtonId = firstButtonResourceId;
        this.secondButtonId = secondButtonResourceId;
        this.titleTextId = titleTextResourceId;
        this.commandType = commandType;
    }

    /**
     * Uses the same condition as the fetch in onShow, so an id is pending exactly when it is
     * fetched. For example, requestId 0 or flag 0 registers nothing and starts no fetch.
     */
    private void addPendingIfEmpty(List commands, short requestId,
            int requestFlag) {
        if ((commands == null || commands.size() == 0) && requestId > 0
                && requestFlag != 0) {
            addPending(new Short(requestId));
        }
    }

    /**
     * Compares each option's code with only the low 8 bits of codeObj. Since 386 & 255 = 130, 386
     * matches an option whose code is 130. A null options vector yields false.
     */
    private static boolean containsId(Integer codeObj, Vector options) {
        if (options != null) {
            Enumeration elements = options.elements();
            while (elements.hasMoreElements()) {
                if (((ItemInfo) elements.nextElement()).code == (codeObj
                        .intValue()
                        & 255)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean containsCommandId(int commandId, Vector options) {
        return containsId(new Integer(commandId), options);
    }

    /**
     * Base options come first, then extra ones. An option is skipped when the navigator reports
     * its code selected (unless canShowCommands allows all), when its code is already taken, or
     * when its label is empty or a single space. byteValue passes the low 8 bits as a signed byte,
     * so code 130 reaches isSelected as -126.
     */
    private Vector collectCommands(Vector baseOptions,
            Vector extraOptions) {
        Vector commands = new Vector();

        boolean allowAll = canShowCommands(this);

        if (baseOptions != null) {
            Enumeration optionsEnumeration = baseOptions.elements();
            while (optionsEnumeration.hasMoreElements()) {
                ItemInfo option = (ItemInfo) optionsEnumeration
                        .nextElement();
                if (allowAll || !this.navigator.isSelected(
                        Integer.valueOf(option.code).byteValue())) {
                    if (!containsId(new Integer(option.code),
                            commands)) {
                        if ((!TextFormat.isNullOrEmpty(option.label))
                                && (!option.label.equals(" ")))
                            commands.add(option);
                    }
                }
            }
        }
        if (extraOptions != null) {
            Enumeration optionsEnumeration = extraOptions.elements();
            while (optionsEnumeration.hasMoreElements()) {
                ItemInfo option = (ItemInfo) optionsEnumeration
                        .nextElement();
                if (allowAll || !this.navigator.isSelected(
                        Integer.valueOf(option.code).byteValue())) {
                    if (!containsId(new Integer(option.code),
                            commands)) {
                        if ((!TextFormat.isNullOrEmpty(option.label))
                                && (!option.label.equals(" ")))
                            commands.add(option);
                    }
                }
            }
        }

        int limit = ((TimedRequest) this.state).getLimit();

        // With no surviving options and a nonzero limit, the codes from CommandListLoader are
        // added through addCommands under the same rules.
        if (commands.size() == 0 && limit != 0) {
            addCommands(commands, new CommandListLoader(this, limit));
        }

        return commands;
    }

    /**
     * Does nothing while either request is pending; onTableReceived has it run again, on the
     * screen's thread, as each reply arrives. The first button is hidden when there are no options
     * and otherwise runs the first one. The second button is hidden when there are fewer than two
     * options and shown otherwise.
     */
    final void updateButtons() {
        short mainRequestId = getModel().mainRequestId;
        short extraRequestId = getModel().extraRequestId;
        if (!hasPending(extraRequestId) && !hasPending(mainRequestId)) {
            Vector allCommands = collectCommands(this.basicCommands,
                    this.extraCommands);
            if (this.firstButtonId != 0) {
                View first = this.activity
                        .findViewById(this.firstButtonId);
                if (first != null && (first instanceof TextView)) {
                    if (allCommands == null
                            || allCommands.size() == 0) {
                        first.setVisibility(View.GONE);
                    } else {
                        first.setVisibility(View.VISIBLE);
                        final ItemInfo defaultCommand = (ItemInfo) allCommands
                                .elementAt(0);
                        final TextView textView = (TextView) first;
                        // The label is posted to the screen thread through TextUpdater, while
                        // visibility and the click listener are set directly.
                        this.navigator.runOnScreen(
                                new TextUpdater(this, textView,
                                        defaultCommand.label));
                        // The listener holds this option object, so later rebuilds of the lists do
                        // not change what the button runs until updateButtons binds a new one.
                        first.setOnClickListener(
                                new CommandClickListener(this,
                                        defaultCommand));
                    }
                }
            }

            if (this.secondButtonId != 0) {
                View second = this.activity
                        .findViewById(this.secondButtonId);
                if (second != null) {
                    if (allCommands == null || allCommands.size() <= 1) {
                        second.setVisibility(View.GONE);
                    } else {
                        second.setVisibility(View.VISIBLE);
                        second.setOnClickListener(new OwnerClickListener(
                                this));
                    }
                }
            }
        }
    }

    @Override
    public final int getCount() {
        // Reports the model's id as this provider's count.
        return getModel().getId();
    }

    /**
     * Drops base options with a duplicate id, keeping the first. When the result is empty and the
     * limit is non-null and nonzero, CommandListLoader supplies the codes.
     */
    protected final Vector mergeCommands(Vector baseOptions,
            Vector extraOptions) {
        Vector commands = new Vector();
        if (baseOptions != null) {
            Enumeration optionsEnumeration = baseOptions.elements();
            while (optionsEnumeration.hasMoreElements()) {
                ItemInfo option = (ItemInfo) optionsEnumeration
                        .nextElement();
                // Duplicates are detected by low 8 bits, as in containsId, and the first one seen
                // is kept.
                if (!containsCommandId(option.code, commands)) {
                    commands.add(option);
                }
            }
        }

        Integer limit = getModel().getLimit();

        if (commands.size() == 0 && limit != null && limit != 0) {
            addCommands(commands, new CommandListLoader(this, limit));
        }

        return commands;
    }

    protected void setViewText(TextView view, String text) {
        view.setText(text);
    }

    protected final void addPending(Short tableId) {
        // Refreshes lastUpdateTime even when the id is already pending, which delays isStale; an
        // id is stored at most once.
        this.lastUpdateTime = BaseApplication.getInstance()
                .getAdjustedTime();
        if (this.pendingTableIds == null
                || !this.pendingTableIds.contains(tableId)) {
            this.pendingTableIds.addElement(tableId);
        }
    }

    @Override
    public final void onText(String text) {
        sendText(text);
    }

    protected final void addCommands(Vector items, List commandIds) {
        // Each id must pass isCodeAllowed and must not already be present by its low 8 bits. The
        // label comes from titleCache, or else from ResourceStore, and an empty or single-space
        // label drops the option. For example, ids [5, 5] give one option. Each element must be an
        // Integer, or the loop throws ClassCastException.
        for (Integer commandId : (List<Integer>) commandIds) {
            if (BaseApplication.getInstance()
                    .isCodeAllowed(commandId.intValue())) {
                if (!containsId(commandId, items)) {
                    ItemInfo info = new ItemInfo();
                    info.code = commandId.intValue();
                    if (this.titleCache == null) {
                        this.titleCache = new Hashtable();
                    }
                    if (this.titleCache.containsKey(commandId)) {
                        info.label = (String) this.titleCache
                                .get(commandId);
                    } else {
                        info.label = ResourceStore.getStringByCode(commandId
                                .intValue());
                    }
                    String label = info.label;
                    if (!TextFormat.isNullOrEmpty(label)
                            && !label.equals(" ")) {
                        items.add(info);
                    }
                }
            }
        }
    }

    /**
     * recordTableId is overwritten on each call, so refreshPending fetches every pending key from
     * the most recent table id.
     */
    protected final void addPendingString(short tableKey, String key) {
        this.recordTableId = tableKey;
        this.lastUpdateTime = BaseApplication.getInstance()
                .getAdjustedTime();
        // A key is stored at most once, while recordTableId and lastUpdateTime change on every
        // call.
        if (this.pendingRecordKeys == null
                || !this.pendingRecordKeys.contains(key)) {
            this.pendingRecordKeys.addElement(key);
        }
    }

    /**
     * A reply is used only if its id matches the main or extra request and is still pending.
     * Anything else goes to onTableChanged. If both ids are equal, only the main branch takes the
     * reply. Record keys must parse as integers, or parseInt throws.
     */
    @Override
    public final void onTableReceived(short requestId, Table table) {
        if (requestId == getModel().mainRequestId
                && hasPending(requestId)) {
            // The new vector drops options that onShow built from codes, so the reply alone
            // defines the main options.
            this.basicCommands = new Vector();
            // The id leaves the pending set before clearLoadingIfIdle runs, so the loading message
            // goes away with the last outstanding reply. indexOf finds it by value because
            // Short.equals compares values.
            this.pendingTableIds
                    .removeElementAt(this.pendingTableIds.indexOf(new Short(requestId)));
            clearLoadingIfIdle();
            Enumeration recordsEnum = table.records.elements();
            while (recordsEnum.hasMoreElements()) {
                Record rec = (Record) recordsEnum.nextElement();
                int recKey = Integer.parseInt(rec.key);
                if (BaseApplication.getInstance().isCodeAllowed(recKey)) {
                    ItemInfo info = new ItemInfo();
                    info.code = Integer.parseInt(rec.key);
                    // rec.value becomes the option flags and rec.text its label; only codes
                    // passing isCodeAllowed are kept.
                    info.flags = rec.value;
                    info.label = rec.text;
                    this.basicCommands.add(info);
                    Integer code = new Integer(info.code);
                    if (this.titleCache == null) {
                        this.titleCache = new Hashtable();
                    }
                    // A code already in titleCache keeps its earlier label, including labels that
                    // came from the model's extras.
                    if (!this.titleCache.containsKey(code)) {
                        this.titleCache.put(code, rec.text);
                    }
                }
            }
            this.navigator.runOnScreen(new ButtonsUpdater(this));
        } else if (requestId == getModel().extraRequestId
                && hasPending(requestId)) {
            // Same handling as the main branch, filling extraCommands.
            this.extraCommands = new Vector();
            this.pendingTableIds
                    .removeElementAt(this.pendingTableIds.indexOf(new Short(requestId)));
            clearLoadingIfIdle();
            Enumeration recordsEnum = table.records.elements();
            while (recordsEnum.hasMoreElements()) {
                Record rec = (Record) recordsEnum.nextElement();
                int recKey = Integer.parseInt(rec.key);
                if (BaseApplication.getInstance().isCodeAllowed(recKey)) {
                    ItemInfo info = new ItemInfo();
                    info.code = Integer.parseInt(rec.key);
                    info.flags = rec.value;
                    info.label = rec.text;
                    this.extraCommands.add(info);
                    Integer code = new Integer(info.code);
                    if (this.titleCache == null) {
                        this.titleCache = new Hashtable();
                    }
                    if (!this.titleCache.containsKey(code)) {
                        this.titleCache.put(code, rec.text);
                    }
                }
            }
            this.navigator.runOnScreen(new ButtonsUpdater(this));
        } else {
            // Replies that are not awaited go to the onTableChanged hook, which is empty here.
            onTableChanged(requestId, table);
        }
    }

    @Override
    public final void onRecordReceived(short requestId, Record rec) {
        // Record replies go straight to the onRecordChanged hook, which is empty here.
        onRecordChanged(requestId, rec);
    }

    /**
     * Only a change acts, so the two fetches in onShow show the loading message once. Turning
     * loading off calls navigator.clearPresentation.
     */
    public final void setLoading(boolean flag) {
        if (this.loading != flag) {
            this.loading = flag;
            if (flag) {
                this.navigator.showError(
                        ResourceStore.getString((short) 312));
            } else {
                this.navigator.clearPresentation();
            }
        }
    }

    protected boolean canShowCommands(CommandViewController controller) {
        // Returning false makes collectCommands hide the options the navigator reports as
        // selected.
        return false;
    }

    protected final boolean hasPending(short requestId) {
        // Vector.contains uses equals, so a fresh Short with the same value finds the stored one.
        return this.pendingTableIds != null
                && this.pendingTableIds.contains(new Short(requestId));
    }

    protected final TimedRequest getModel() {
        return (TimedRequest) this.state;
    }

    @Override
    public void onItemSelected(int code) {
        selectCommand(code);
        // The screen stays open only when the model is expanded.
        if (!getModel().expanded) {
            this.navigator.removeModel(getState());
        }
    }

    protected final void sendText(String text) {
        if (this.titleTextId != 0) {
            // The title is stored in the state and the view is sized at once, but the text itself
            // reaches the view later through a TextUpdater posted to the screen thread.
            getState().setTitle(text);
            TextSizer.applyMainTextSize(
                    (TextView) this.activity.findViewById(this.titleTextId));
            TextView titleView = (TextView) this.activity
                    .findViewById(this.titleTextId);
            this.navigator
                    .runOnScreen(new TextUpdater(this, titleView, text));
        }
    }

    protected void onTableChanged(short codeObj, Table table) {
    }

    protected void onRecordChanged(short requestId, Record rec) {
    }

    @Override
    public void onShow() {
        sendText(getModel().getTitle());

        if (this.firstButtonId != 0) {
            View btn = this.activity
                    .findViewById(this.firstButtonId);
            if (btn != null && (btn instanceof Button)) {
                TextSizer.applyButtonTextSize((Button) btn);
                btn.setOnClickListener(new FirstButtonListener(this));
            }
        }

        if (this.secondButtonId != 0) {
            View btn = this.activity
                    .findViewById(this.secondButtonId);
            if (btn != null && (btn instanceof Button)) {
                TextSizer.applyButtonTextSize((Button) btn);
                btn.setOnClickListener(new OwnerClickListener(this));
            }
        }

        // The title is also set directly here, so it shows before the posted update runs.
        String text = getModel().getTitle();

        if (this.titleTextId != 0) {
            TextView textView = (TextView) this.activity
                    .findViewById(this.titleTextId);
            if (textView != null) {
                textView.setText(text);
            }
        }

        boolean extraLoading = false;
        boolean mainLoading = false;
        TimedRequest model = getModel();
        // Labels cached from earlier replies are replaced by the model's extras on each show.
        this.titleCache = model.getExtras();
        List mainCodes = model.getOptions();
        short mainRequestId = model.mainRequestId;
        int mainRequestFlag = model.mainRequestFlag;
        List extraCodes = model.getActions();
        short extraRequestId = model.extraRequestId;
        int extraRequestFlag = model.extraRequestFlag;
        // Pending ids must be registered before fetching, because onTableReceived ignores replies for
        // ids that are not pending.
        addPendingIfEmpty(mainCodes, mainRequestId, mainRequestFlag);
        addPendingIfEmpty(extraCodes, extraRequestId, extraRequestFlag);

        // Codes already in the model skip the fetch and become options at once; an empty list with
        // a valid request id is fetched instead.
        if (mainCodes == null || mainCodes.size() == 0) {
            if (mainRequestId > 0 && mainRequestFlag != 0) {
                if (mainCodes == null) {
                    mainCodes = new Vector();
                }
                // A null result counts as still loading and shows the loading message. setLoading
                // shows it only once even when both fetches return null.
                if (TableCache.fetchTable(mainRequestId,
                        mainRequestFlag, this, true,
                        this.navigator) == null) {
                    mainLoading = true;
                    setLoading(true);
                }
                mainCodes.add(new Integer(0));
            }
        } else {
            addCommands(this.basicCommands, mainCodes);
        }

        if (extraCodes == null || extraCodes.size() == 0) {
            if (extraRequestId > 0 && extraRequestFlag != 0) {
                if (extraCodes == null) {
                    extraCodes = new Vector();
                }
                if (TableCache.fetchTable(extraRequestId,
                        extraRequestFlag, this, true,
                        this.navigator) == null) {
                    extraLoading = true;
                    setLoading(true);
                }
                extraCodes.add(new Integer(0));
            }
        } else {
            // As for the main list, codes already present become extra options directly.
            addCommands(this.extraCommands, extraCodes);
        }

        // DialogRunner is run while a fetch is outstanding; otherwise the buttons are filled at
        // once.
        if (extraLoading || mainLoading) {
            new DialogRunner(this).run();
        } else {
            updateButtons();
        }
    }

    /**
     * When allowCommand accepts the code and the state is not valid, it returns without
     * acting and the screen stays. Otherwise the state gets the action and is removed. A null
     * state is still passed to removeModel.
     */
    protected final void performCommand(int code) {
        if (this.state != null) {
            // With allowCommand left returning true, any code on an invalid state returns here and
            // the screen stays.
            if (allowCommand(code) && !this.state.isValid()) {
                return;
            }
            this.state.onAction(code);
        }
        this.navigator.removeModel(this.state);
    }

    protected final boolean hasPendingString(String text) {
        return this.pendingRecordKeys != null
                && this.pendingRecordKeys.contains(text);
    }

    /**
     * Unlike collectCommands, this keeps only options whose code the navigator reports selected,
     * with the same duplicate and label rules; extra options follow base ones.
     */
    protected Vector buildCommandList(String text) {
        Vector baseCommands = this.basicCommands;
        Vector allCommands = new Vector();
        if (baseCommands != null) {
            Enumeration optionsEnumeration = baseCommands.elements();
            while (optionsEnumeration.hasMoreElements()) {
                ItemInfo baseCommand = (ItemInfo) optionsEnumeration
                        .nextElement();
                if (this.navigator.isSelected(
                        Integer.valueOf(baseCommand.code).byteValue())) {
                    if (!containsId(new Integer(baseCommand.code),
                            allCommands)) {
                        if ((!TextFormat
                                .isNullOrEmpty(baseCommand.label))
                                && (!baseCommand.label.equals(" "))) {
                            allCommands.add(baseCommand);
                        }
                    }
                }
            }
        }

        if (this.extraCommands != null) {
            Enumeration extraEnumeration = this.extraCommands.elements();
            while (extraEnumeration.hasMoreElements()) {
                ItemInfo item = (ItemInfo) extraEnumeration.nextElement();
                if (this.navigator
                        .isSelected(Integer.valueOf(item.code).byteValue())
                        && !containsId(new Integer(item.code),
                                allCommands)
                        && !TextFormat.isNullOrEmpty(item.label)
                        && !item.label.equals(" ")) {
                    allCommands.add(item);
                }
            }
        }

        Integer defaultCommandCode = getModel().getLimit();

        // Here the limit is checked with isSelected on its full int value rather than on its low
        // byte.
        if (allCommands.size() == 0 && defaultCommandCode != null
                && defaultCommandCode != 0
                && this.navigator
                        .isSelected(defaultCommandCode.intValue())) {
            addCommands(allCommands,
                    new CommandListLoader(this, defaultCommandCode));
        } else {
            // For example, a limit of 386 gives 386 & 255 = 130. An option coded 130 is then put
            // first unless already present, with its label looked up in titleCache under 130 but
            // in ResourceStore under 386.
            int defaultCode = defaultCommandCode.intValue() & 255;
            if ((defaultCode == 130 || defaultCode == 150)
                    && !containsId(defaultCommandCode, allCommands)) {
                ItemInfo item = new ItemInfo();
                item.code = defaultCode;
                if (this.titleCache == null) {
                    this.titleCache = new Hashtable();
                }
                Integer defaultKey = defaultCode;
                if (this.titleCache
                        .containsKey(defaultKey)) {
                    item.label = (String) this.titleCache
                            .get(defaultKey);
                } else {
                    item.label = ResourceStore.getStringByCode(
                            defaultCommandCode.intValue());
                }
                // A single-space label is replaced with a fixed text.
                if (item.label.equals(" ")) {
                    item.label = "Я тут";
                }
                allCommands.insertElementAt(item, 0);
            }
        }

        return allCommands;
    }

    protected boolean allowCommand(int code) {
        return true;
    }

    protected void selectCommand(int code) {
        // Acts only when the state does not accept the code itself.
        if (!this.state.acceptsKey(code)) {
            // Code 7 first runs performCommand, and the count and checkItem steps below still
            // follow it.
            if (code == 7) {
                performCommand(code);
            }
            ((TimedRequest) this.state).count = code;
            // Code 0 is stored as the count without calling checkItem.
            if (code != 0) {
                this.navigator.checkItem(this.self, code);
            }
        }
    }

    protected void showCommandDialog(String aText) {
        Vector options = buildCommandList(aText);
        if (options == null) {
            options = new Vector();
        }
        // Falls back to the first basic option when filtering leaves none, as long as it is
        // selected and labelled.
        if (options.size() == 0 && this.basicCommands != null
                && this.basicCommands.size() > 0) {
            ItemInfo suggested = (ItemInfo) this.basicCommands
                    .elementAt(0);
            if (this.navigator
                    .isSelected(Integer.valueOf(suggested.code).byteValue())
                    && !TextFormat.isNullOrEmpty(suggested.label)
                    && !suggested.label.equals(" ")) {
                options.add(suggested);
            }
        }
        Vector items = ListState.convertItems(options);
        ListItem model = null;
        // The item whose key matches aText, ignoring case, decides whether a cancel entry is
        // offered. Only an item with a non-empty group gets one, and the entry is placed first.
        if (!TextFormat.isNullOrEmpty(aText)) {
            Iterator modelListEnum = getModel().getItems().iterator();
            while (true) {
                if (!modelListEnum.hasNext()) {
                    break;
                }
                ListItem listItem = (ListItem) modelListEnum.next();
                if (aText.equalsIgnoreCase(listItem.key)) {
                    model = listItem;
                    break;
                }
            }
        }
        boolean addCancel = false;
        if (model != null && !TextFormat.isNullOrEmpty(model.group)) {
            if (allowCancelCommand()) {
                addCancel = true;
                if (this.cancelCommand == null) {
                    this.cancelCommand = new Command(255, 0,
                            ResourceStore.getString((short) 314));
                }
                items.insertElementAt(this.cancelCommand, 0);
            }
        }
        // With no options nothing is pushed, even if a cancel entry was added to items.
        if (options != null && options.size() > 0) {
            // A single option with no cancel entry is chosen directly instead of opening a list.
            // Its code goes through byteValue, so 130 arrives as -126.
            if (options.size() == 1 && !addCancel) {
                selectCommand(Integer.valueOf(((ItemInfo) options.elementAt(0)).code)
                        .byteValue());
                return;
            }
            ListState listModel = new ListState("", items, this, false,
                    this.commandType);
            // selectedIndex 7 makes CommandListController bind its default button to the item
            // coded 7, or to a new Command 7 labelled from ResourceStore.
            listModel.selectedIndex = 7;
            this.navigator.pushModel(listModel, "Команды выбора");
        }
    }

    protected void onReset() {
    }

    protected final boolean hasAnyPending() {
        return (this.pendingTableIds != null && this.pendingTableIds.size() > 0)
                || (this.pendingRecordKeys != null
                        && this.pendingRecordKeys.size() > 0);
    }

    final boolean isStale() {
        // The gap is measured in either direction, and anything over 30000 counts as stale.
        return Math.abs(this.lastUpdateTime
                - BaseApplication.getInstance()
                        .getAdjustedTime()) > 30000;
    }

    final void refreshPending() {
        // Re-requests run only while the navigator is empty. Each pending table and each pending
        // record key is requested again, all records from the single recordTableId, and
        // lastUpdateTime is reset so isStale turns false.
        if (this.navigator.isEmpty()) {
            if (this.pendingTableIds != null && this.pendingTableIds.size() > 0) {
                Enumeration shortsEnum = this.pendingTableIds.elements();
                while (shortsEnum.hasMoreElements()) {
                    TableCache.requestTable(
                            ((Short) shortsEnum.nextElement()).shortValue(),
                            null);
                }
            }
            if (this.pendingRecordKeys != null && this.pendingRecordKeys.size() > 0) {
                Enumeration stringsEnum = this.pendingRecordKeys.elements();
                while (stringsEnum.hasMoreElements()) {
                    TableCache.fetchRecord(this.recordTableId,
                            (String) stringsEnum.nextElement(),
                            (byte) 0, null, false, this.navigator);
                }
            }
            this.lastUpdateTime = BaseApplication.getInstance()
                    .getAdjustedTime();
        }
    }

    final void clearLoadingIfIdle() {
        // The loading message is cleared only once both pending collections are empty.
        if ((this.pendingRecordKeys == null || this.pendingRecordKeys.size() == 0)
                && (this.pendingTableIds == null
                        || this.pendingTableIds.size() == 0)) {
            setLoading(false);
        }
    }

    final void selectFirst() {
        // Uses the same list as updateButtons, so it picks the option shown on the first button,
        // passing its code through byteValue.
        Vector items = collectCommands(this.basicCommands,
                this.extraCommands);
        if (items != null && items.size() > 0) {
            selectCommand(
                    Integer.valueOf(((ItemInfo) items.elementAt(0)).code)
                            .byteValue());
        }
    }

    protected void showCommandsDialog() {
        Vector options = collectCommands(this.basicCommands,
                this.extraCommands);
        // Unlike showCommandDialog, this opens the list even for one option, adds no cancel entry
        // and does not set selectedIndex.
        if (options != null && options.size() > 0) {
            Vector items = ListState.convertItems(options);
            ListState listModel = new ListState("", items, this, false,
                    this.commandType);
            this.navigator.pushModel(listModel, "Команды");
        }
    }

    protected boolean allowCancelCommand() {
        // When overridden to return false, showCommandDialog never adds the cancel entry.
        return true;
    }
}
