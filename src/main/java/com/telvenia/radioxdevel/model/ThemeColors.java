/*
 * Reads the app's colours and look from one JSON object and gives every absent key a fixed
 * default. A parsed ThemeColors therefore always has a value in every field, even when the object
 * is empty. Colours are kept as the config's "#RRGGBB" strings, and the menu, toolbar-logo and
 * rotation settings are kept as integers. There is no shared state, and the object is filled in a
 * single pass.
 */
package com.telvenia.radioxdevel.model;

import org.json.JSONObject;

/**
 * The colours and look of the app, as the config gives them ("#RRGGBB" strings).
 */
public class ThemeColors {
    public String primaryColor;
    public String titleColor;
    public String subtitleColor;
    public String iconColor;
    public String dividerColor;
    public String tabColor;
    public String accentColor;
    public String playBarColor;
    public String playBarTextColor;
    public String meterBackgroundColor;
    public String meterColor;
    public String accentSourceColor;
    public String hintColor;
    public String statusBarStyle;
    public String lightAccentSourceColor;
    public String customColor;
    public int customMenu;
    public int toolbarLogoMode;
    public String theme;
    public Integer logoRotation;

    /**
     * Each key is read on its own with its default. For example, a config holding only
     * "primaryColor": "#D32F2F" yields that primary colour, "#FFFFFF" for titles and icons, "dark"
     * for theme and status bar, and 0 for both menu settings.
     */
    static ThemeColors fromJson(JSONObject json) {
        ThemeColors colors = new ThemeColors();
        colors.primaryColor = json.optString("primaryColor", "#1565C0");
        colors.titleColor = json.optString("titleColor", "#FFFFFF");
        colors.subtitleColor = json.optString("subtitleColor", "#E0E0E0");
        colors.iconColor = json.optString("iconColor", "#FFFFFF");
        colors.dividerColor = json.optString("dividerColor", "#BDBDBD");
        colors.tabColor = json.optString("tabColor", "#0D47A1");
        colors.accentColor = json.optString("accentColor", "#FF9800");
        colors.playBarColor = json.optString("playBarColor", "#263238");
        colors.playBarTextColor = json.optString("playBarTextColor", "#FFFFFF");
        colors.meterBackgroundColor = json.optString("meterBackgroundColor", "#212121");
        colors.meterColor = json.optString("meterColor", "#4CAF50");
        colors.accentSourceColor = json.optString("accentSourceColor", "#FF9800");
        colors.hintColor = json.optString("hintColor", "#9E9E9E");
        colors.statusBarStyle = json.optString("statusBarStyle", "dark");
        colors.lightAccentSourceColor = json.optString("lightAccentSourceColor", "#FFE0B2");
        colors.customColor = json.optString("customColor", "#000000");
        // optInt falls back to the default when the key is absent or its value cannot be read as a
        // number.
        colors.customMenu = json.optInt("customMenu", 0);
        colors.toolbarLogoMode = json.optInt("toolbarLogoMode", 0);
        colors.theme = json.optString("theme", "dark");
        // logoRotation is an Integer, but optInt always gives a value, so it is 0 rather than null
        // when the key is absent.
        colors.logoRotation = json.optInt("logoRotation", 0);
        return colors;
    }
}
