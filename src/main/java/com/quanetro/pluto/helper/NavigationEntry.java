/*
 * Holds one selectable row for either the drawer or the settings list, and the constructor used
 * decides which fields mean anything. The drawer constructor fills in the icon, tint and enabled
 * state that NavigationAdapter reads. The settings constructor puts the label in the same
 * description field and adds the kind, options array and defaults array that SettingsAdapter uses;
 * all other fields stay at 0. getType always reports 1, which the adapters check before casting to
 * this class.
 */
package com.quanetro.pluto.helper;

import res.ViewIds;

/**
 * A selectable row. Drawer entries carry a description, an icon and its tint. Settings entries
 * carry a label, their SettingsFragment.ItemType ordinal, the string array of their options and
 * the array of their defaults.
 */
public class NavigationEntry extends MenuItem {

    private final String description;
    private int drawableRes;
    private int tintColor;
    /**
     * Defaults to true, so settings entries, whose constructor never sets it, count as enabled.
     */
    private boolean enabled = true;
    private int kind;
    private int optionsArrayId;
    private int defaultsArrayId;

    public NavigationEntry(int id, String title, String description, int drawableRes, int tintColor, boolean enabled) {
        super(id, title);
        this.description = description;
        this.drawableRes = drawableRes;
        this.tintColor = tintColor;
        this.enabled = enabled;
    }

    public NavigationEntry(int id, String title, String label, int kind, int optionsArrayId, int defaultsArrayId) {
        super(id, title);
        // The label shares the description field, so getDescription returns it for settings rows.
        this.description = label;
        this.kind = kind;
        this.optionsArrayId = optionsArrayId;
        this.defaultsArrayId = defaultsArrayId;
    }

    @Override
    public int getType() {
        return 1;
    }

    /**
     * Returns the same id as getFrameworkId.
     */
    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public int getDrawableRes() {
        return drawableRes;
    }

    public int getTintColor() {
        return tintColor;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getKind() {
        return kind;
    }

    public int getOptionsArrayId() {
        return optionsArrayId;
    }

    /**
     * The id of the row's defaults array.
     */
    public int getDefaultValue() {
        return defaultsArrayId;
    }

    /**
     * The preference key a settings LIST row stores its option index under, found from the row's
     * id. These are the nine keys App.restoreShutterDefaults resets and App.sendProgramSetup
     * sends, so a restore shows in the rows. Other rows have no key.
     */
    public String getKey() {
        // Ids are compared one after another, and the first match gives the key. For example, a
        // row built with TRIGGER_MODES_ID reads and writes "shutterControlMode". Changing a string
        // here breaks the link to values other code stores under the old key, and a null result
        // tells SettingsAdapter there is no stored value to show.
        if (id == ViewIds.BUTTON_VIBRATION_ID) return "gyroMode";
        if (id == ViewIds.NOTIFICATIONS_ID) return "soundsEnabled";
        if (id == ViewIds.OPTION_VIBRATION_ID) return "timelapseHdrMode";
        if (id == ViewIds.MAX_TIME_ID) return "timelapseType";
        if (id == ViewIds.SLEEP_TIME_ID) return "memory";
        if (id == ViewIds.TRIGGER_DELAY_ID) return "focus";
        if (id == ViewIds.SPLIT_DELAY_ID) return "zoom";
        if (id == ViewIds.LONG_EXPOSURE_ID) return "nd";
        if (id == ViewIds.TRIGGER_MODES_ID) return "shutterControlMode";
        return null;
    }
}
