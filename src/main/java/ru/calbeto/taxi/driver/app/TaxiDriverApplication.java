/*
 * Turns the server's numbered parameter table into fields, preferences and order-controller
 * settings, builds the settings tree, and loads the custom sound signals. setParameters calls the
 * base class first, then reads values by numeric key. It stores the three masking flags in
 * preferences 138–140, where the isXMasked getters read them back. createComponent builds the
 * settings tree once and caches it in the inherited component field. The sound rows it creates
 * store either a built-in sound number or a file name. initSignals later reads that stored choice
 * through playSoundOption and loads the matching resource or file into the signal manager.
 */
package ru.calbeto.taxi.driver.app;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Приложение водителя такси.
 */
public class TaxiDriverApplication extends ru.calbeto.app.BaseApplication {

    /**
     * Bit masks tested against the short parameter 20 with hasFlag; FLAG_SOUND_ALERT is checked
     * first and picks which of the other masks are tested.
     */
    private static byte FLAG_SOUND_ALERT = 0x1;

    private static byte FLAG_ONE = 0x4;
    private static byte FLAG_TWO = 0x8;
    private static byte FLAG_THREE = 0x10;
    private static byte FLAG_FOUR = 0x20;
    private static byte FLAG_FIVE = 0x40;
    /**
     * Masks of 0x80 and above are shorts because a byte 0x80 would be -128. That value widens to
     * 0xFFFFFF80, so hasFlag would then need every high bit of the parameter set.
     */
    private static short FLAG_SIX = 0x80;
    private static short FLAG_SEVEN = 0x100;

    /**
     * Bit 0x200 of parameter 20; setParameters copies its test into autoTheme.
     */
    private static short FLAG_AUTO_THEME = 0x200;
    private static short FLAG_EIGHT = 0x400;

    /**
     * Folder of the custom sound files under the storage path, for the settings list, the preview
     * and the signals alike.
     */
    static final String SOUNDS_FOLDER = "/Maxima/Driver/Sounds/";

    private Vector themeLabels;

    /**
     * Display names for the sound choice lists, created in createComponent. The storage folder's
     * file listing is appended to it and to soundPathList alike.
     */
    private Vector soundNames;

    /**
     * Strings "0" to "23", filled in createComponent; hourLabels gets the same strings.
     */
    private Vector hourValues;

    private Vector hourLabels;

    /**
     * Strings "1" to "9" for the table column count choice; columnLabels gets the same strings.
     */
    private Vector columnValues;

    private Vector columnLabels;

    /**
     * cellFontValues, extraFontSizeLabels and textSizeValues each hold "1" to "9". textSizeValues
     * is shared by the four text size lists.
     */
    private Vector cellFontValues;

    private Vector extraFontSizeLabels;

    private Vector textSizeValues;

    private Vector mapProviderLabels;

    /**
     * Values for the map choice (KEY_98), paired with mapProviderLabels; both are created in
     * createComponent.
     */
    private Vector mapProviders;

    /**
     * Reset to false at the start of each parameter-24 step in setParameters, then set from its
     * FLAG_FULL bit when parameter 24 is present.
     */
    private boolean mapEnabled;

    /**
     * Theme values shared by both lists in the alert group (KEY_85 and KEY_86), paired with
     * themeLabels.
     */
    Vector themeIds;

    /**
     * Stored values for every sound row's list. Built-in entries come from SoundPathList, followed
     * by the custom file names.
     */
    Vector soundPathList;

    ru.calbeto.app.controller.StateListener themeListener = new ThemeListener(this);

    ru.calbeto.app.controller.StateListener soundSelectionListener = new SoundSelectionListener(
            this);

    ru.calbeto.app.settings.ChoiceChangeListener textSizeListener = new CacheClearAction(this);

    ru.calbeto.app.settings.ChoiceChangeListener themeChangeListener = new ThemeSwitchAction(this);

    /**
     * Set true by setParameters when parameter 2 is present and true.
     */
    public boolean hasTimeout;

    /**
     * Таймаут в миллисекундах.
     */
    public int timeoutMs;

    public String driverAlias;

    /**
     * Taken from parameter 28; kept as it was when that key is absent.
     */
    public boolean alertsOn;

    /**
     * Taken from parameter 29; kept as it was when that key is absent.
     */
    public boolean fullscreen;

    public boolean autoTheme = false;

    /**
     * Taken from parameter 32, or 0 when that key is absent.
     */
    public int pollInterval;

    /**
     * The night and day switch times default to 23:00 and 9:00; parameter 21 replaces all four
     * bytes at once.
     */
    public byte nightHour = 23;

    public byte nightMinute = 0;

    public byte dayHour = 9;

    public byte dayMinute = 0;

    /**
     * Handler of the restore button added last in createComponent.
     */
    private ru.calbeto.app.settings.ActionListener resetListener = new ResetAction(this);

    /**
     * Handler of the command item at the end of the account group in createComponent.
     */
    private ru.calbeto.app.settings.ActionListener connectListener = new ConnectAction(this);

    /**
     * Taken from parameter 10; stays the empty string until that key arrives.
     */
    private String driverName = "";

    /**
     * Taken from parameter 9 and exposed by isAlertsEnabled; false until then.
     */
    private boolean alertsEnabled;

    /**
     * Returns -1 when TextFormat reports the text as null or empty, or when parseInt throws. For
     * example, "5" gives 5, while "ring.ogg" and "" both give -1. A stored "-1" also gives -1, so
     * callers cannot tell it apart from a failure.
     */
    static int parseIntOrDefault(String value) {
        int result = -1;
        if (!ru.calbeto.support.misc.TextFormat.isNullOrEmpty(value)) {
            try {
                result = Integer.parseInt(value);
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    /**
     * Builds three settings rows for one sound event: a title label, an on/off checkbox and a list
     * of sounds. The list's key is the string resource keyResId, and its values and labels come
     * from the shared vectors. The checkbox key uses the same number that initSignals passes to
     * playSoundOption as the enabled-preference id.
     */
    private List buildSoundOptionRow(int titleResId, int soundResId, int keyResId,
                                     Vector sounds, Vector labels) {
        Vector options = new Vector();
        options.add(new ru.calbeto.app.settings.LabelOption(
                ru.calbeto.taxi.driver.resource.ResourceStore.getString((short) titleResId), "",
                ru.calbeto.taxi.driver.R.layout.one_option_label,
                ru.calbeto.taxi.driver.R.id.id_one_option_label_name, 0));
        // For example, soundResId 143 gives the key "KEY_143".
        String enabledKey = new StringBuilder().append("KEY_").append(soundResId).toString();
        options.add(new ru.calbeto.app.settings.CheckBoxOption(
                ru.calbeto.taxi.driver.resource.ResourceStore.getString((short) 190), enabledKey,
                ru.calbeto.taxi.driver.R.layout.one_option_check,
                ru.calbeto.taxi.driver.R.id.id_one_option_check_name,
                ru.calbeto.taxi.driver.R.id.id_one_option_check_description,
                ru.calbeto.taxi.driver.R.id.id_one_option_check_box));
        options.add(new WideOptionList(this, "", getString(keyResId),
                ru.calbeto.taxi.driver.R.layout.one_option_list,
                ru.calbeto.taxi.driver.R.id.id_one_option_list_name,
                ru.calbeto.taxi.driver.R.id.id_one_option_list_description, sounds, labels));
        return options;
    }

    /**
     * Loads, rather than plays, the sound chosen for one signal. Preference keyResId holds the
     * choice, defaulting to "-1". Nothing is loaded when signalId is 0, when boolean preference
     * soundResId is not true, or when the choice is still "-1". A positive number selects a
     * built-in sound. Any other text, including "0", is treated as a file name in the sounds
     * folder.
     */
    private void playSoundOption(ru.calbeto.support.misc.SoundManager soundManager,
                                 int signalId, int soundResId, int keyResId) {
        String soundName = getPreferences().getString(keyResId, "-1");
        if (signalId != 0 && getPreferences().getBooleanWithDefault(soundResId, false)
                && !soundName.equals("-1")) {
            // Положительное число - встроенный звук, иначе имя файла в папке звуков
            int builtinIndex = parseIntOrDefault(soundName);
            // For example, a stored "3" loads built-in resource 3. A stored "ring.ogg" parses to
            // -1 and goes to the file branch.
            if (builtinIndex > 0) {
                ru.calbeto.app.BuildFlags.isEnabled();
                soundManager.loadResource(signalId,
                        ru.calbeto.taxi.driver.alerts.SignalManager.getSoundResource(builtinIndex));
            } else {
                // The folder is the storage path plus SOUNDS_FOLDER. fullPath is built only for
                // the log message; the existence check and the load take the folder and name
                // separately.
                String soundsDir = new StringBuilder().append(
                        ru.calbeto.file.FileUtils.getStoragePath()).append(SOUNDS_FOLDER)
                        .toString();
                String fullPath;
                // SOUNDS_FOLDER ends in '/', so the extra separator is added only where
                // File.separator is not '/'.
                if (soundsDir == null || !soundsDir.endsWith(File.separator)) {
                    fullPath = new StringBuilder().append(soundsDir).append(File.separator)
                            .append(soundName).toString();
                } else {
                    fullPath = new StringBuilder().append(soundsDir).append(soundName).toString();
                }
                // A missing file is only logged. The signal keeps whatever sound it had, and the
                // remaining signals still load.
                if (!ru.calbeto.file.FileUtils.fileExists(soundsDir, soundName)) {
                    ru.calbeto.support.Logger.info(
                            String.format("Звуковой файл отсутствует: id=%d type=%s path=%s",
                                    signalId, soundName, fullPath));
                } else {
                    ru.calbeto.app.BuildFlags.isEnabled();
                    soundManager.loadFile(signalId, soundsDir, soundName);
                }
            }
        }
    }

    /**
     * True only when every bit of flag is set in flags. The short is sign-extended to int first,
     * so (short)0x8000 becomes 0xFFFF8000. For example, flags 0x0205 with flag 0x4 gives true, and
     * with flag 0x8 gives false.
     */
    private static boolean hasFlag(short flags, int flag) {
        return (flags & flag) == flag;
    }

    /**
     * Runs the base handler first, then applies each known key. Presence checks use the argument,
     * but values are read from the inherited parameters field. Keys 8, 11, 12, 14, 15, 16, 18 and
     * 20 are unboxed without a check, so each must be present with its boxed type, or a
     * NullPointerException or ClassCastException ends the method. Key 3 must be an Integer
     * whenever key 2 is true.
     */
    @Override
    public final void setParameters(Hashtable parameters) {
        super.setParameters(parameters);

        // Параметр 2 включает таймаут, параметр 3 задаёт его в секундах
        if (parameters.containsKey(2) && (Boolean) parameters.get(2)) {
            hasTimeout = true;
            timeoutMs = ((Integer) parameters.get(3)) * 1000;
        } else {
            timeoutMs = 2000;
        }

        // Parameter 4 must be a Long, passed as the base time.
        if (this.parameters.containsKey(4)) {
            initBaseTime(((Long) this.parameters.get(4)).longValue());
        }

        // Parameters -4 and 7 are passed as vectors to the order controller without a presence
        // check, so an absent key passes null.
        ru.calbeto.taxi.driver.app.order.OrderController.getInstance().setReplyRules(
                (Vector) this.parameters.get(-4));

        if (parameters.containsKey(5)) {
            ru.calbeto.taxi.driver.app.order.OrderController.getInstance().setMessageTexts(
                    (Hashtable) this.parameters.get(5));
        }

        ru.calbeto.taxi.driver.app.order.OrderController.getInstance().setOrderItems(
                (Vector) this.parameters.get(7));

        ru.calbeto.taxi.driver.app.order.OrderController.getInstance().setForced(
                ((Boolean) this.parameters.get(8)).booleanValue());

        ru.calbeto.taxi.driver.app.order.OrderController.getInstance().setRoundMode(
                ((Byte) this.parameters.get(11)).byteValue());
        ru.calbeto.taxi.driver.app.order.OrderController.getInstance().setRoundStep(
                ((Double) this.parameters.get(12)).doubleValue());

        // The alias goes to preference 3 only when parameter 13 is sent; otherwise the stored
        // value is kept.
        if (parameters.containsKey(13)) {
            String alias = (String) this.parameters.get(13);
            getPreferences().setString(3, alias);
        }

        if (parameters.containsKey(9)) {
            this.alertsEnabled = ((Boolean) this.parameters.get(9)).booleanValue();
        }

        if (parameters.containsKey(10)) {
            this.driverName = (String) this.parameters.get(10);
        }

        // Parameters 14, 15 and 16 are copied into preferences 140, 138 and 139. The
        // isServerAddressMasked, isLoginMasked and isPasswordMasked getters read them back from
        // there.
        boolean maskServerAddress = (Boolean) this.parameters.get(14);
        this.getPreferences().setBoolean(140, maskServerAddress);

        boolean maskLogin = (Boolean) this.parameters.get(15);
        this.getPreferences().setBoolean(138, maskLogin);

        boolean maskPassword = (Boolean) this.parameters.get(16);
        this.getPreferences().setBoolean(139, maskPassword);

        // 20
        // получаем значение
        short paramValue = (Short) this.parameters.get(20);
        if (hasFlag(paramValue, FLAG_SOUND_ALERT)) {
            hasFlag(paramValue, FLAG_EIGHT);
        } else {
            hasFlag(paramValue, FLAG_ONE);
            hasFlag(paramValue, FLAG_TWO);
            hasFlag(paramValue, FLAG_THREE);
            hasFlag(paramValue, FLAG_FOUR);
            hasFlag(paramValue, FLAG_FIVE);
            hasFlag(paramValue, FLAG_SIX);
            hasFlag(paramValue, FLAG_SEVEN);
        }
        // autoTheme follows bit 0x200 of parameter 20. For example, 0x0201 sets it to true and
        // 0x0001 sets it to false.
        this.autoTheme = hasFlag(paramValue, FLAG_AUTO_THEME);

        // 21: четыре значения, упакованные побайтно, от старшего байта к младшему
        if (parameters.containsKey(21)) {
            Integer intVal = (Integer) this.parameters.get(21);
            int val = intVal.intValue();
            // Parameter 21 packs the night and day switch times into one int, one per byte. The
            // day minute comes from the lowest byte and the night hour from the highest. Each byte
            // is cast to a signed byte, so any byte above 0x7F becomes negative.
            this.dayMinute = (byte) val;
            this.dayHour = (byte) (val >> 8);
            this.nightMinute = (byte) (val >> 16);
            // The top byte is taken with an unsigned shift, so a value of 0x80 or more there does
            // not drag sign bits into the result. For example, 0x17000900 gives night at 23:00 and
            // day at 9:00, which are the field defaults.
            this.nightHour = (byte) (val >>> 24);
        }

        // 24
        this.mapEnabled = false;
        // Bits of parameter 24 switch the basic and extended signal sets in SignalManager and set
        // mapEnabled.
        if (parameters.containsKey(24)) {
            short flags = (Short) this.parameters.get(24);
            ru.calbeto.taxi.driver.alerts.SignalManager.setSignalFlags(
                    ru.calbeto.taxi.driver.packet.ParamsMessage.hasFlag(flags,
                            ru.calbeto.taxi.driver.packet.ParamsMessage.FLAG_BASIC),
                    ru.calbeto.taxi.driver.packet.ParamsMessage.hasFlag(flags,
                            ru.calbeto.taxi.driver.packet.ParamsMessage.FLAG_EXTENDED));
            this.mapEnabled = ru.calbeto.taxi.driver.packet.ParamsMessage.hasFlag(
                    flags, ru.calbeto.taxi.driver.packet.ParamsMessage.FLAG_FULL);
        }

        // Runs on every call, after the order controller settings above are applied.
        ru.calbeto.taxi.driver.app.order.OrderJournal.getInstance().checkAndSend();

        // Parameter 18 is in seconds and is written to a static field, so it applies across the
        // whole process. For example, 60 gives 60000 ms. Values above 2147483 seconds overflow the
        // int.
        ru.calbeto.app.ConnectionService.idleTimeoutMs = ((Integer) this.parameters.get(18)).intValue()
                * 1000;

        // Parameter 19 fills the inherited blockedCodes field; it becomes null when the key is
        // absent.
        blockedCodes = (Vector) this.parameters.get(19);

        if (parameters.containsKey(28)) {
            alertsOn = ((Boolean) this.parameters.get(28)).booleanValue();
        }

        if (parameters.containsKey(29)) {
            fullscreen = ((Boolean) this.parameters.get(29)).booleanValue();
        }

        if (parameters.containsKey(30)) {
            ((Boolean) this.parameters.get(30)).booleanValue();
        }

        if (parameters.containsKey(31)) {
            ((Boolean) this.parameters.get(31)).booleanValue();
        }

        // pollInterval is reset to 0 on each call that lacks parameter 32, unlike alertsOn and
        // fullscreen.
        if (parameters.containsKey(32)) {
            pollInterval = ((Integer) this.parameters.get(32)).intValue();
        } else {
            pollInterval = 0;
        }

        // Parameters 40 and 41 fill the inherited label and pendingCount fields, which keep their
        // old values when the keys are absent.
        if (parameters.containsKey(40)) {
            label = (String) this.parameters.get(40);
        }
        if (parameters.containsKey(41)) {
            pendingCount = ((Integer) this.parameters.get(41)).intValue();
        }
    }

    /*
     * Меняет дневную тему на ночную и наоборот.
     */
    @Override
    public final synchronized int mapCode(int point) {
        // Any theme other than these two goes to the base mapping, so applying this twice returns
        // the starting theme.
        if (point == ru.calbeto.taxi.driver.R.style.AppTheme_Day) {
            return ru.calbeto.taxi.driver.R.style.AppTheme_Night;
        } else if (point == ru.calbeto.taxi.driver.R.style.AppTheme_Night) {
            return ru.calbeto.taxi.driver.R.style.AppTheme_Day;
        } else {
            return super.mapCode(point);
        }
    }

    /**
     * Maps an option index to a parameter key: 1→35, 2→36, 3→37, 4→38, 6→39. It returns that
     * Integer value, or 0 when the key is absent. Any other index, such as 5, maps to key 0, so it
     * returns 0 unless the table holds key 0.
     */
    public final int getIntOption(int index) {
        int mapped;

        switch (index) {
            case 1:
                mapped = 35;
                break;
            case 2:
                mapped = 36;
                break;
            case 3:
                mapped = 37;
                break;
            case 4:
                mapped = 38;
                break;
            case 6:
                mapped = 39;
                break;
            default:
                mapped = 0;
        }

        return parameters.containsKey(mapped) ? ((Integer) parameters.get(mapped)).intValue() : 0;
    }

    /**
     * Factory hook of the base class; builds a new driver SignalManager on each call.
     */
    @Override
    protected final ru.calbeto.support.misc.SoundManager createSignalManager() {
        return new ru.calbeto.taxi.driver.alerts.SignalManager();
    }

    /**
     * Инициализация звуковых сигналов.
     */
    @Override
    protected final void initSignals() {
        try {
            super.initSignals();

            ru.calbeto.support.misc.SoundManager soundManager = this.getSignalManager();
            this.playSoundOption(soundManager, 4,
                    145, 100145);
            this.playSoundOption(soundManager, 3,
                    144, 100144);
            this.playSoundOption(soundManager, 5,
                    146, 100146);
            this.playSoundOption(soundManager, 6,
                    147, 100147);
            this.playSoundOption(soundManager, 7,
                    148, 100148);
            this.playSoundOption(soundManager, 8,
                    149, 100149);
            this.playSoundOption(soundManager, 1,
                    142, 100142);
            this.playSoundOption(soundManager, 2,
                    143, 100143);
            this.playSoundOption(soundManager, 9,
                    150, 100150);
            this.playSoundOption(soundManager, 10,
                    151, 100151);
            this.playSoundOption(soundManager, 11,
                    152, 100152);
            this.playSoundOption(soundManager, 12,
                    153, 100153);
            this.playSoundOption(soundManager, 13,
                    154, 100154);
            this.playSoundOption(soundManager, 14,
                    155, 100155);
        } catch (Exception e) {
            ru.calbeto.support.Logger.logError("Ошибка при инициализации сигналов", e);
        }
    }

    /**
     * Builds the settings tree on the first call only, and later calls return the same cached
     * object. The root holds, in this order: the account group (login KEY_1, password KEY_2,
     * server KEY_3 and the connect command), then the sound, alert and display groups, and finally
     * the restore button.
     */
    @Override
    public final ru.calbeto.app.settings.GroupOption createComponent() {
        if (this.component == null) {
            this.component = new ru.calbeto.app.settings.GroupOption("", "", 0, 0, 0,
                    new ru.calbeto.app.settings.GroupOption(
                            ru.calbeto.taxi.driver.resource.ResourceStore.getString((short) 30003), "",
                            ru.calbeto.taxi.driver.R.layout.one_option_group,
                            ru.calbeto.taxi.driver.R.id.id_one_option_group_name, 0,
                            new LoginOption(this,
                                    ru.calbeto.taxi.driver.resource.ResourceStore.getString((short) 30004),
                                    "KEY_1",
                                    ru.calbeto.taxi.driver.R.layout.one_option_string,
                                    ru.calbeto.taxi.driver.R.id.id_one_option_string_name,
                                    ru.calbeto.taxi.driver.R.id.id_one_option_string_description),
                            new PasswordOption(this,
                                    ru.calbeto.taxi.driver.resource.ResourceStore.getString((short) 30005),
                                    "KEY_2",
                                    ru.calbeto.taxi.driver.R.layout.one_option_string,
                                    ru.calbeto.taxi.driver.R.id.id_one_option_string_name,
                                    ru.calbeto.taxi.driver.R.id.id_one_option_string_description),
                            new ServerAddressOption(this,
                                    ru.calbeto.taxi.driver.resource.ResourceStore.getString((short) 30006),
                                    "KEY_3",
                                    ru.calbeto.taxi.driver.R.layout.one_option_string,
                                    ru.calbeto.taxi.driver.R.id.id_one_option_string_name,
                                    ru.calbeto.taxi.driver.R.id.id_one_option_string_description),
                            new CommandListItem(this,
                                    ru.calbeto.taxi.driver.resource.ResourceStore.getString((short) 205), "",
                                    ru.calbeto.taxi.driver.R.layout.list_item_command,
                                    ru.calbeto.taxi.driver.R.id.id_lim_text, 0, this.connectListener)));

            ru.calbeto.app.settings.GroupOption soundGroup = new ru.calbeto.app.settings.GroupOption(
                    ru.calbeto.taxi.driver.resource.ResourceStore.getString((short) 52), "",
                    ru.calbeto.taxi.driver.R.layout.one_option_group,
                    ru.calbeto.taxi.driver.R.id.id_one_option_group_name, 0);

            // Both sound vectors are created only here, so soundNames and soundPathList stay null
            // until createComponent has run.
            soundNames = new SoundNameList(this);

            soundPathList = new SoundPathList(this);

            // With no storage path, no custom files are listed and the sound lists hold only their
            // built-in entries.
            String basePath = ru.calbeto.file.FileUtils.getStoragePath();
            java.util.Vector customSoundEntry = null;
            if (!ru.calbeto.support.misc.TextFormat.isNullOrEmpty(basePath)) {
                customSoundEntry = ru.calbeto.file.FileUtils.listFilesIn(
                        new StringBuilder().append(basePath).append(SOUNDS_FOLDER)
                                .toString());
                // The same listing goes into both vectors. A file's name is therefore its label
                // and its stored value, which playSoundOption later reads back as a file name.
                this.soundNames.addAll(customSoundEntry);
                this.soundPathList.addAll(customSoundEntry);
            }

            Vector soundChildren = soundGroup.getChildren();
            // Two general sound checkboxes, KEY_135 and KEY_136, come before the per-event rows.
            soundChildren.add(new ru.calbeto.app.settings.CheckBoxOption(
                    ru.calbeto.taxi.driver.resource.ResourceStore.getString((short) 32), "KEY_135",
                    ru.calbeto.taxi.driver.R.layout.one_option_check,
                    ru.calbeto.taxi.driver.R.id.id_one_option_check_name,
                    ru.calbeto.taxi.driver.R.id.id_one_option_check_description,
                    ru.calbeto.taxi.driver.R.id.id_one_option_check_box));
            soundChildren.add(new ru.calbeto.app.settings.CheckBoxOption(
                    ru.calbeto.taxi.driver.resource.ResourceStore.getString((short) 31), "KEY_136",
                    ru.calbeto.taxi.driver.R.layout.one_option_check,
                    ru.calbeto.taxi.driver.R.id.id_one_option_check_name,
                    ru.calbeto.taxi.driver.R.id.id_one_option_check_description,
                    ru.calbeto.taxi.driver.R.id.id_one_option_check_box));
            // Each row pairs title resource t with enabled id t + 125; for example, 18 pairs with
            // 143. These enabled ids are the same numbers initSignals uses, though the row order
            // here differs from the signal order there.
            soundChildren.addAll(buildSoundOptionRow(
                    18,
                    143,
                    ru.calbeto.taxi.driver.R.string.option_key__sound_st_new_order_assign,
                    soundPathList, soundNames));
            soundChildren.addAll(buildSoundOptionRow(
                    17,
                    142,
                    ru.calbeto.taxi.driver.R.string.option_key__sound_st_new_order,
                    soundPathList, soundNames));
            soundChildren.addAll(buildSoundOptionRow(
                    25,
                    150,
                    ru.calbeto.taxi.driver.R.string.option_key__sound_st_assign_booking_order,
                    soundPathList, soundNames));
            soundChildren.addAll(buildSoundOptionRow(
                    19,
                    144,
                    ru.calbeto.taxi.driver.R.string.option_key__sound_st_message, soundPathList,
                    soundNames));
            soundChildren.addAll(buildSoundOptionRow(
                    28,
                    153,
                    ru.calbeto.taxi.driver.R.string.option_key__sound_st_assigned_cake,
                    soundPathList, soundNames));
            soundChildren.addAll(buildSoundOptionRow(
                    21,
                    146,
                    ru.calbeto.taxi.driver.R.string.option_key__sound_st_connection_lost,
                    soundPathList, soundNames));
            soundChildren.addAll(buildSoundOptionRow(
                    22,
                    147,
                    ru.calbeto.taxi.driver.R.string.option_key__sound_st_connection_restore,
                    soundPathList, soundNames));
            soundChildren.addAll(buildSoundOptionRow(
                    23,
                    148,
                    ru.calbeto.taxi.driver.R.string.option_key__sound_st_gps_lost,
                    soundPathList, soundNames));
            soundChildren.addAll(buildSoundOptionRow(
                    24,
                    149,
                    ru.calbeto.taxi.driver.R.string.option_key__sound_st_gps_restore,
                    soundPathList, soundNames));
            soundChildren.addAll(buildSoundOptionRow(
                    26,
                    151,
                    ru.calbeto.taxi.driver.R.string.option_key__sound_st_balance_alert,
                    soundPathList, soundNames));
            soundChildren.addAll(buildSoundOptionRow(
                    27,
                    152,
                    ru.calbeto.taxi.driver.R.string.option_key__sound_st_balance_left,
                    soundPathList, soundNames));
            soundChildren.addAll(buildSoundOptionRow(
                    20,
                    145,
                    ru.calbeto.taxi.driver.R.string.option_key__sound_st_set_signal_indicator,
                    soundPathList, soundNames));
            soundChildren.addAll(buildSoundOptionRow(
                    29,
                    154,
                    ru.calbeto.taxi.driver.R.string.option_key__sound_st_assigned_knoute,
                    soundPathList, soundNames));
            soundChildren.addAll(buildSoundOptionRow(
                    30,
                    155,
                    ru.calbeto.taxi.driver.R.string.option_key__sound_st_win_trip,
                    soundPathList, soundNames));
            this.component.getChildren().add(soundGroup);

            // themeLabels and themeIds are passed to both alert lists, so both offer the same
            // choices.
            themeLabels = new OptionLabelList(this);

            themeIds = new ThemeIdList(this);

            ru.calbeto.app.settings.GroupOption alertGroup = new ru.calbeto.app.settings.GroupOption(
                    ru.calbeto.taxi.driver.resource.ResourceStore.getString((short) 186), "",
                    ru.calbeto.taxi.driver.R.layout.one_option_group,
                    ru.calbeto.taxi.driver.R.id.id_one_option_group_name, 0);
            alertGroup.getChildren().add(new OptionListItem(this,
                    ru.calbeto.taxi.driver.resource.ResourceStore.getString((short) 54), "KEY_85",
                    ru.calbeto.taxi.driver.R.layout.one_option_list,
                    ru.calbeto.taxi.driver.R.id.id_one_option_list_name,
                    ru.calbeto.taxi.driver.R.id.id_one_option_list_description,
                    themeIds, themeLabels));
            alertGroup.getChildren().add(new PairedOptionList(this,
                    ru.calbeto.taxi.driver.resource.ResourceStore.getString((short) 55), "KEY_86",
                    ru.calbeto.taxi.driver.R.layout.one_option_list,
                    ru.calbeto.taxi.driver.R.id.id_one_option_list_name,
                    ru.calbeto.taxi.driver.R.id.id_one_option_list_description,
                    themeIds, themeLabels));
            this.component.getChildren().add(alertGroup);

            this.hourValues = new Vector();
            this.hourLabels = new Vector();
            // i is shared by the three loops below, and each loop resets it.
            int i;
            for (i = 0; i < 24; i++) {
                this.hourValues.add(String.valueOf(i));
                this.hourLabels.add(String.valueOf(i));
            }

            this.columnValues = new Vector();
            this.columnLabels = new Vector();
            for (i = 1; i < 10; i++) {
                this.columnValues.add(String.valueOf(i));
                this.columnLabels.add(String.valueOf(i));
            }

            this.cellFontValues = new Vector();
            this.extraFontSizeLabels = new Vector();
            this.textSizeValues = new Vector();
            for (i = 1; i < 10; i++) {
                // Appending i to "" gives the strings "1" to "9", the same as String.valueOf.
                String option = new StringBuilder().append("").append(i).toString();
                this.cellFontValues.add(option);
                this.extraFontSizeLabels.add(option);
                this.textSizeValues.add(option);
            }

            this.mapProviders = new MapProviderList(this);

            this.mapProviderLabels = new MapProviderLabelList(this);

            // The display group holds the map choice, the send-on-Enter checkbox, four text size
            // lists (KEY_94 to KEY_97) sharing textSizeValues, the hour choice, the column count
            // choice and two cell font choices.
            ru.calbeto.app.settings.GroupOption displayGroup = new ru.calbeto.app.settings.GroupOption(
                    ru.calbeto.taxi.driver.resource.ResourceStore.getString((short) 57), "",
                    ru.calbeto.taxi.driver.R.layout.one_option_group,
                    ru.calbeto.taxi.driver.R.id.id_one_option_group_name, 0,
                    new ru.calbeto.app.settings.ChoiceOption("Использовать карту", "KEY_98",
                            ru.calbeto.taxi.driver.R.layout.one_option_list,
                            ru.calbeto.taxi.driver.R.id.id_one_option_list_name,
                            ru.calbeto.taxi.driver.R.id.id_one_option_list_description,
                            this.mapProviders, this.mapProviderLabels),
                    new ru.calbeto.app.settings.CheckBoxOption(
                            "Отправлять сообщение по Enter", "send_standart_message_on_enter",
                            ru.calbeto.taxi.driver.R.layout.one_option_check,
                            ru.calbeto.taxi.driver.R.id.id_one_option_check_name,
                            ru.calbeto.taxi.driver.R.id.id_one_option_check_description,
                            ru.calbeto.taxi.driver.R.id.id_one_option_check_box),
                    new TitleTextSizeList(this, "Размер текста", "KEY_94",
                            ru.calbeto.taxi.driver.R.layout.one_option_list,
                            ru.calbeto.taxi.driver.R.id.id_one_option_list_name,
                            ru.calbeto.taxi.driver.R.id.id_one_option_list_description, textSizeValues),
                    new SmallTextSizeList(this, "Размер дополнительного текста",
                            "KEY_97", ru.calbeto.taxi.driver.R.layout.one_option_list,
                            ru.calbeto.taxi.driver.R.id.id_one_option_list_name,
                            ru.calbeto.taxi.driver.R.id.id_one_option_list_description,
                            textSizeValues),
                    new MainTextSizeList(this,
                            "Размер текста в заголовке окна", "KEY_95",
                            ru.calbeto.taxi.driver.R.layout.one_option_list,
                            ru.calbeto.taxi.driver.R.id.id_one_option_list_name,
                            ru.calbeto.taxi.driver.R.id.id_one_option_list_description,
                            textSizeValues),
                    new ButtonTextSizeList(this, "Размер текста кнопок",
                            "KEY_96", ru.calbeto.taxi.driver.R.layout.one_option_list,
                            ru.calbeto.taxi.driver.R.id.id_one_option_list_name,
                            ru.calbeto.taxi.driver.R.id.id_one_option_list_description,
                            textSizeValues),
                    new ru.calbeto.app.settings.ChoiceOption(ru.calbeto.taxi.driver.resource.ResourceStore.getString((short) 346),
                            "KEY_90", ru.calbeto.taxi.driver.R.layout.one_option_list,
                            ru.calbeto.taxi.driver.R.id.id_one_option_list_name,
                            ru.calbeto.taxi.driver.R.id.id_one_option_list_description,
                            this.hourLabels, this.hourValues),
                    new ru.calbeto.app.settings.ChoiceOption("Количество столбцов в таблицах",
                            "KEY_91", ru.calbeto.taxi.driver.R.layout.one_option_list,
                            ru.calbeto.taxi.driver.R.id.id_one_option_list_name,
                            ru.calbeto.taxi.driver.R.id.id_one_option_list_description,
                            columnLabels, columnValues),
                    new ru.calbeto.app.settings.ChoiceOption("Шрифт основного текста ячейки",
                            "KEY_92", ru.calbeto.taxi.driver.R.layout.one_option_list,
                            ru.calbeto.taxi.driver.R.id.id_one_option_list_name,
                            ru.calbeto.taxi.driver.R.id.id_one_option_list_description,
                            this.cellFontValues),
                    new ru.calbeto.app.settings.ChoiceOption(
                            "Шрифт дополнительного текста ячейки", "KEY_93",
                            ru.calbeto.taxi.driver.R.layout.one_option_list,
                            ru.calbeto.taxi.driver.R.id.id_one_option_list_name,
                            ru.calbeto.taxi.driver.R.id.id_one_option_list_description,
                            this.extraFontSizeLabels));
            this.component.getChildren().add(displayGroup);

            // Restore button, added as the last child of the root.
            ru.calbeto.app.settings.ButtonOption restoreButton = new ru.calbeto.app.settings.ButtonOption(
                    ru.calbeto.taxi.driver.resource.ResourceStore.getString((short) 58), "",
                    ru.calbeto.taxi.driver.R.layout.one_option_string,
                    ru.calbeto.taxi.driver.R.id.id_one_option_string_name,
                    ru.calbeto.taxi.driver.R.id.id_one_option_string_description,
                    this.resetListener);
            this.component.getChildren().add(restoreButton);
        }

        return this.component;
    }

    /**
     * Value of parameter 9 from the last setParameters call that included it.
     */
    public final boolean isAlertsEnabled() {
        return this.alertsEnabled;
    }

    final String getDriverName() {
        return this.driverName;
    }

    /**
     * Reads preference 140, false until setParameters writes parameter 14 into it.
     */
    final boolean isServerAddressMasked() {
        return this.getPreferences().getBooleanWithDefault(140, false);
    }

    /**
     * The inherited version and name fields are assigned fixed strings after the base onCreate
     * returns.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.appVersion = "2.0.0.28.1";
        this.appName = "Orbita Taxi Driver";
    }

    /**
     * Reads preference 138, written from parameter 15.
     */
    final boolean isLoginMasked() {
        return this.getPreferences().getBooleanWithDefault(138, false);
    }

    /**
     * Reads preference 139, written from parameter 16.
     */
    final boolean isPasswordMasked() {
        return this.getPreferences().getBooleanWithDefault(139, false);
    }

    /**
     * True only after a setParameters call whose parameter 24 has FLAG_FULL set.
     */
    public final boolean isMapEnabled() {
        return this.mapEnabled;
    }
}
