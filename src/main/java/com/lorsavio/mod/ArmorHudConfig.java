/*
 * Keeps every HUD setting in a mutable static field that renderers read directly, and moves those
 * settings to and from a key=value text file in the loader's config directory. init must run
 * first: it rewrites the bundled presets, creates the main file from the Default text on first
 * run, loads it, and then starts a daemon watcher. All file text goes through parseLines, which
 * merges parsed values over the current fields. writeFields emits the same keys back out, and
 * presets reuse both paths under a separate directory. The colour helpers turn a durability
 * percent into an opaque ARGB colour, either picked from a range, blended between ranges, or
 * pulsed toward the flicker colour over time.
 */
package com.lorsavio.mod;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Global HUD settings, stored as static fields, plus their file persistence, presets and hot
 * reload. The files are read line by line as key=value pairs with repeatable color_range lines,
 * not by a TOML parser. The watcher hands its reloads to the game's thread.
 */
public class ArmorHudConfig {
    /**
     * Uses the mod's id as the logger name, so warnings from parsing, saving and the watcher all
     * appear under that one name.
     */
    private static final Logger LOGGER = LogManager.getLogger(ArmorHudMod.MOD_ID);

    /**
     * Every enum here is stored in the files by its constant name and read back through pe.
     * Renaming or removing a constant makes existing files fall back to the current value for that
     * key.
     */
    public enum TextFormat     { NONE, DURABILITY, PERCENT, DURABILITY_MAX, FULL }
    public enum BarPosition    { BOTTOM_LEFT, BOTTOM_RIGHT, TOP_LEFT, TOP_RIGHT, BOTTOM_CENTER, CUSTOM }
    public enum GradientDirection { LEFT_TO_RIGHT, RIGHT_TO_LEFT, TOP_TO_BOTTOM, BOTTOM_TO_TOP, LINES }
    public enum FillDirection  { RIGHT_TO_LEFT, LEFT_TO_RIGHT, TOP_TO_BOTTOM, BOTTOM_TO_TOP }
    public enum FlickerCondition { BELOW, ABOVE }
    public enum FlickerSpeed   { VERY_SHORT, SHORT, MEDIUM, LONG }
    public enum HudLayout      { HORIZONTAL_ICONS_LEFT, HORIZONTAL_ICONS_RIGHT, VERTICAL_ICONS_BOTTOM, VERTICAL_ICONS_TOP }

    // General
    public static boolean barsEnabled       = true;
    public static HudLayout hudLayout       = HudLayout.HORIZONTAL_ICONS_LEFT;
    /**
     * parseLines clamps this to 0..60 on every load, so a file value of 120 becomes 60 and a
     * negative value becomes 0.
     */
    public static float renderRate          = 0.0f;  // 0 = every frame; otherwise Hz

    // Icons
    public static boolean showIcons         = true;
    /**
     * Clamped to 0.1..100 by parseLines. A value of 0 from a file becomes 0.1.
     */
    public static float   iconScale         = 1.0f;

    // Bars
    public static int   barHeight           = 7;
    public static int   barWidth            = 65;
    public static float borderSize          = 2.0f;
    /**
     * Colours without an alpha byte are stored as 0xRRGGBB. writeFields masks them to six hex
     * digits and phex reads them back.
     */
    public static int   borderColor         = 0x000000;
    public static int   cornerRadius        = 3;
    public static BarPosition position      = BarPosition.BOTTOM_LEFT;
    public static int customX               = 10;
    public static int customY               = 300;
    public static FillDirection fillDir     = FillDirection.RIGHT_TO_LEFT;
    /**
     * parseLines clamps this to -999..999. The bundled presets use values such as -3 and -1.
     */
    public static int   barGap              = 0;     // may be negative
    public static boolean allColorsMode     = false;

    // Flicker
    public static int            flickerThreshold = 0;
    public static FlickerCondition flickerCondition = FlickerCondition.BELOW;
    public static int             flickerColor      = 0xFF0000;
    public static boolean         flickerSmooth     = true;
    public static FlickerSpeed    flickerSpeed      = FlickerSpeed.MEDIUM;
    /**
     * Both frequencies are in Hz and clamped to 0.01..10 on load. getFlickerFactor uses freqHigh
     * right at the threshold and moves linearly to freqLow at the far end of the range.
     */
    public static float flickerFreqLow  = 3.0f;
    public static float flickerFreqHigh = 1.0f;

    // Gradient
    public static GradientDirection gradientDir = GradientDirection.LEFT_TO_RIGHT;
    public static int gradientDarkness          = 20;

    // Text
    public static TextFormat textFormat = TextFormat.DURABILITY_MAX;
    public static float      textScale   = 0.8f;
    public static int        textOffsetX = 17;
    public static int        textOffsetY = -1;
    public static boolean    textOutline = false;
    public static boolean    textSyncBarColor        = false;
    public static boolean    textOutlineSyncBarColor = false;

    // Color ranges
    public static class ColorRange {
        /**
         * Both bounds are inclusive percentages. The getters scan the list in order, so where
         * ranges overlap, getBarColor picks the earlier one.
         */
        public int minPct, maxPct, color;
        public ColorRange(int mn, int mx, int c) { minPct=mn; maxPct=mx; color=c; }
    }
    /**
     * The list is final and shared, so reloads mutate it in place with clear and addAll rather
     * than replacing it. Any code holding a reference sees the new ranges.
     */
    public static final List<ColorRange> colorRanges = new ArrayList<>();

    // Active preset name
    public static final String PRESET_CUSTOM = "custom";
    /**
     * Names the built-in preset file Default.toml. It also becomes activePreset when the main
     * config is first created.
     */
    public static final String PRESET_DEFAULT = "Default";

    /**
     * Lives only in memory. loadPreset sets it to the sanitised preset name, but writeFields does
     * not write it to either file.
     */
    public static String activePreset = PRESET_DEFAULT;

    // File paths
    private static final Path CONFIG_PATH  = FMLPaths.CONFIGDIR.get().resolve("armorhuddurability.toml");
    /**
     * Each preset is a file named name.toml in this directory, holding the same key=value text
     * that writeFields produces.
     */
    public static final Path PRESETS_DIR   = FMLPaths.CONFIGDIR.get().resolve("armorhuddurability_presets");

    private static WatchService watchService;
    private static Thread       watchThread;
    /**
     * Last modification time, in milliseconds, that the watcher acted on. Only the watcher thread
     * reads or writes it. Starting at 0 means the first real change always triggers a reload.
     */
    private static long         lastModified = 0;

    /**
     * The bundled presets are complete config texts in writeFields' layout, written out on every
     * init. Some values differ from the field initialisers above, for example corner_radius 2
     * against 3 and flicker_threshold 20 against 0. On first run the values from this text win,
     * because init parses it over the fields.
     */
    private static final String PRESET_DEFAULT_CONTENT =
        "# Armor HUD Durability Config  (hot reload - no restart needed!)\n\n" +
        "# === General ===\n" +
        "bars_enabled=true\n" +
        "# hud_layout: HORIZONTAL_ICONS_LEFT | HORIZONTAL_ICONS_RIGHT | VERTICAL_ICONS_BOTTOM | VERTICAL_ICONS_TOP\n" +
        "hud_layout=HORIZONTAL_ICONS_LEFT\n" +
        "# render_rate: bar redraw Hz (0=every frame, 0.01-60 to throttle)\n" +
        "render_rate=0.0\n\n" +
        "# === Icons ===\n" +
        "show_icons=true\n" +
        "icon_scale=1.0\n\n" +
        "# === Bars ===\n" +
        "bar_height=7\n" +
        "bar_width=65\n" +
        "border_size=2.0\n" +
        "border_color=000000\n" +
        "corner_radius=2\n" +
        "# position: BOTTOM_LEFT | BOTTOM_RIGHT | TOP_LEFT | TOP_RIGHT | BOTTOM_CENTER | CUSTOM\n" +
        "position=BOTTOM_LEFT\n" +
        "custom_x=10\n" +
        "custom_y=300\n" +
        "bar_gap=0\n" +
        "all_colors_mode=false\n" +
        "# fill_direction: RIGHT_TO_LEFT | LEFT_TO_RIGHT | TOP_TO_BOTTOM | BOTTOM_TO_TOP\n" +
        "fill_direction=LEFT_TO_RIGHT\n\n" +
        "# === Flicker ===\n" +
        "flicker_threshold=20\n" +
        "# flicker_condition: BELOW | ABOVE\n" +
        "flicker_condition=BELOW\n" +
        "flicker_color=FF0000\n" +
        "flicker_smooth=true\n" +
        "# flicker_speed: VERY_SHORT | SHORT | MEDIUM | LONG\n" +
        "flicker_speed=VERY_SHORT\n" +
        "flicker_freq_low=3.2\n" +
        "flicker_freq_high=1.3\n\n" +
        "# === Gradient ===\n" +
        "# gradient_direction: LEFT_TO_RIGHT | RIGHT_TO_LEFT | TOP_TO_BOTTOM | BOTTOM_TO_TOP | LINES\n" +
        "gradient_direction=LEFT_TO_RIGHT\n" +
        "gradient_darkness=25\n\n" +
        "# === Text ===\n" +
        "# text_format: NONE | DURABILITY | PERCENT | DURABILITY_MAX | FULL\n" +
        "text_format=DURABILITY_MAX\n" +
        "text_scale=0.8\n" +
        "text_offset_x=17\n" +
        "text_offset_y=-1\n" +
        "text_outline=true\n" +
        "text_sync_bar_color=true\n" +
        "text_outline_sync_bar_color=false\n\n" +
        "# === Color Ranges === (color_range=minPct-maxPct:#RRGGBB)\n" +
        "color_range=0-10:#A00000\n" +
        "color_range=11-16:#CC0000\n" +
        "color_range=17-26:#CC5500\n" +
        "color_range=27-35:#FF8000\n" +
        "color_range=36-45:#FFD700\n" +
        "color_range=46-56:#B3B800\n" +
        "color_range=57-68:#4CD964\n" +
        "color_range=69-78:#40A040\n" +
        "color_range=79-87:#33CCCC\n" +
        "color_range=88-94:#66B2FF\n" +
        "color_range=95-100:#4A90E2\n";

    /**
     * Differs from Default mainly in smaller 40x5 bars with no border, gradient_darkness 0, a
     * right-to-left gradient and a text offset of 3.
     */
    private static final String PRESET_SIMPLE1_CONTENT =
        "# Armor HUD Durability Config  (hot reload - no restart needed!)\n\n" +
        "# === General ===\n" +
        "bars_enabled=true\n" +
        "# hud_layout: HORIZONTAL_ICONS_LEFT | HORIZONTAL_ICONS_RIGHT | VERTICAL_ICONS_BOTTOM | VERTICAL_ICONS_TOP\n" +
        "hud_layout=HORIZONTAL_ICONS_LEFT\n" +
        "# render_rate: bar redraw Hz (0=every frame, 0.01-60 to throttle)\n" +
        "render_rate=0.0\n\n" +
        "# === Icons ===\n" +
        "show_icons=true\n" +
        "icon_scale=1.0\n\n" +
        "# === Bars ===\n" +
        "bar_height=5\n" +
        "bar_width=40\n" +
        "border_size=0.0\n" +
        "border_color=000000\n" +
        "corner_radius=1\n" +
        "# position: BOTTOM_LEFT | BOTTOM_RIGHT | TOP_LEFT | TOP_RIGHT | BOTTOM_CENTER | CUSTOM\n" +
        "position=BOTTOM_LEFT\n" +
        "custom_x=10\n" +
        "custom_y=300\n" +
        "bar_gap=0\n" +
        "all_colors_mode=false\n" +
        "# fill_direction: RIGHT_TO_LEFT | LEFT_TO_RIGHT | TOP_TO_BOTTOM | BOTTOM_TO_TOP\n" +
        "fill_direction=LEFT_TO_RIGHT\n\n" +
        "# === Flicker ===\n" +
        "flicker_threshold=20\n" +
        "# flicker_condition: BELOW | ABOVE\n" +
        "flicker_condition=BELOW\n" +
        "flicker_color=FF0000\n" +
        "flicker_smooth=true\n" +
        "# flicker_speed: VERY_SHORT | SHORT | MEDIUM | LONG\n" +
        "flicker_speed=VERY_SHORT\n" +
        "flicker_freq_low=3.2\n" +
        "flicker_freq_high=1.3\n\n" +
        "# === Gradient ===\n" +
        "# gradient_direction: LEFT_TO_RIGHT | RIGHT_TO_LEFT | TOP_TO_BOTTOM | BOTTOM_TO_TOP | LINES\n" +
        "gradient_direction=RIGHT_TO_LEFT\n" +
        "gradient_darkness=0\n\n" +
        "# === Text ===\n" +
        "# text_format: NONE | DURABILITY | PERCENT | DURABILITY_MAX | FULL\n" +
        "text_format=DURABILITY_MAX\n" +
        "text_scale=0.8\n" +
        "text_offset_x=3\n" +
        "text_offset_y=-1\n" +
        "text_outline=true\n" +
        "text_sync_bar_color=true\n" +
        "text_outline_sync_bar_color=false\n\n" +
        "# === Color Ranges === (color_range=minPct-maxPct:#RRGGBB)\n" +
        "color_range=0-10:#A00000\n" +
        "color_range=11-16:#CC0000\n" +
        "color_range=17-26:#CC5500\n" +
        "color_range=27-35:#FF8000\n" +
        "color_range=36-45:#FFD700\n" +
        "color_range=46-56:#B3B800\n" +
        "color_range=57-68:#4CD964\n" +
        "color_range=69-78:#40A040\n" +
        "color_range=79-87:#33CCCC\n" +
        "color_range=88-94:#66B2FF\n" +
        "color_range=95-100:#4A90E2\n";

    /**
     * Like Simple1 but with 60x6 square-cornered bars, a left-to-right gradient and PERCENT text.
     */
    private static final String PRESET_SIMPLE2_CONTENT =
        "# Armor HUD Durability Config  (hot reload - no restart needed!)\n\n" +
        "# === General ===\n" +
        "bars_enabled=true\n" +
        "# hud_layout: HORIZONTAL_ICONS_LEFT | HORIZONTAL_ICONS_RIGHT | VERTICAL_ICONS_BOTTOM | VERTICAL_ICONS_TOP\n" +
        "hud_layout=HORIZONTAL_ICONS_LEFT\n" +
        "# render_rate: bar redraw Hz (0=every frame, 0.01-60 to throttle)\n" +
        "render_rate=0.0\n\n" +
        "# === Icons ===\n" +
        "show_icons=true\n" +
        "icon_scale=1.0\n\n" +
        "# === Bars ===\n" +
        "bar_height=6\n" +
        "bar_width=60\n" +
        "border_size=0.0\n" +
        "border_color=000000\n" +
        "corner_radius=0\n" +
        "# position: BOTTOM_LEFT | BOTTOM_RIGHT | TOP_LEFT | TOP_RIGHT | BOTTOM_CENTER | CUSTOM\n" +
        "position=BOTTOM_LEFT\n" +
        "custom_x=10\n" +
        "custom_y=300\n" +
        "bar_gap=0\n" +
        "all_colors_mode=false\n" +
        "# fill_direction: RIGHT_TO_LEFT | LEFT_TO_RIGHT | TOP_TO_BOTTOM | BOTTOM_TO_TOP\n" +
        "fill_direction=LEFT_TO_RIGHT\n\n" +
        "# === Flicker ===\n" +
        "flicker_threshold=20\n" +
        "# flicker_condition: BELOW | ABOVE\n" +
        "flicker_condition=BELOW\n" +
        "flicker_color=FF0000\n" +
        "flicker_smooth=true\n" +
        "# flicker_speed: VERY_SHORT | SHORT | MEDIUM | LONG\n" +
        "flicker_speed=VERY_SHORT\n" +
        "flicker_freq_low=3.2\n" +
        "flicker_freq_high=1.3\n\n" +
        "# === Gradient ===\n" +
        "# gradient_direction: LEFT_TO_RIGHT | RIGHT_TO_LEFT | TOP_TO_BOTTOM | BOTTOM_TO_TOP | LINES\n" +
        "gradient_direction=LEFT_TO_RIGHT\n" +
        "gradient_darkness=0\n\n" +
        "# === Text ===\n" +
        "# text_format: NONE | DURABILITY | PERCENT | DURABILITY_MAX | FULL\n" +
        "text_format=PERCENT\n" +
        "text_scale=0.8\n" +
        "text_offset_x=3\n" +
        "text_offset_y=-1\n" +
        "text_outline=true\n" +
        "text_sync_bar_color=true\n" +
        "text_outline_sync_bar_color=false\n\n" +
        "# === Color Ranges === (color_range=minPct-maxPct:#RRGGBB)\n" +
        "color_range=0-10:#A00000\n" +
        "color_range=11-16:#CC0000\n" +
        "color_range=17-26:#CC5500\n" +
        "color_range=27-35:#FF8000\n" +
        "color_range=36-45:#FFD700\n" +
        "color_range=46-56:#B3B800\n" +
        "color_range=57-68:#4CD964\n" +
        "color_range=69-78:#40A040\n" +
        "color_range=79-87:#33CCCC\n" +
        "color_range=88-94:#66B2FF\n" +
        "color_range=95-100:#4A90E2\n";

    /**
     * Pairs the VERTICAL_ICONS_BOTTOM layout with BOTTOM_TO_TOP fill and a positive bar_gap of 2,
     * and uses PERCENT text at scale 0.9.
     */
    private static final String PRESET_VERTICAL_CONTENT =
        "# Armor HUD Durability Config  (hot reload - no restart needed!)\n\n" +
        "# === General ===\n" +
        "bars_enabled=true\n" +
        "# hud_layout: HORIZONTAL_ICONS_LEFT | HORIZONTAL_ICONS_RIGHT | VERTICAL_ICONS_BOTTOM | VERTICAL_ICONS_TOP\n" +
        "hud_layout=VERTICAL_ICONS_BOTTOM\n" +
        "# render_rate: bar redraw Hz (0=every frame, 0.01-60 to throttle)\n" +
        "render_rate=0.0\n\n" +
        "# === Icons ===\n" +
        "show_icons=true\n" +
        "icon_scale=1.0\n\n" +
        "# === Bars ===\n" +
        "bar_height=8\n" +
        "bar_width=65\n" +
        "border_size=2.0\n" +
        "border_color=000000\n" +
        "corner_radius=2\n" +
        "# position: BOTTOM_LEFT | BOTTOM_RIGHT | TOP_LEFT | TOP_RIGHT | BOTTOM_CENTER | CUSTOM\n" +
        "position=BOTTOM_LEFT\n" +
        "custom_x=10\n" +
        "custom_y=300\n" +
        "bar_gap=2\n" +
        "all_colors_mode=false\n" +
        "# fill_direction: RIGHT_TO_LEFT | LEFT_TO_RIGHT | TOP_TO_BOTTOM | BOTTOM_TO_TOP\n" +
        "fill_direction=BOTTOM_TO_TOP\n\n" +
        "# === Flicker ===\n" +
        "flicker_threshold=20\n" +
        "# flicker_condition: BELOW | ABOVE\n" +
        "flicker_condition=BELOW\n" +
        "flicker_color=FF0000\n" +
        "flicker_smooth=true\n" +
        "# flicker_speed: VERY_SHORT | SHORT | MEDIUM | LONG\n" +
        "flicker_speed=VERY_SHORT\n" +
        "flicker_freq_low=3.2\n" +
        "flicker_freq_high=1.3\n\n" +
        "# === Gradient ===\n" +
        "# gradient_direction: LEFT_TO_RIGHT | RIGHT_TO_LEFT | TOP_TO_BOTTOM | BOTTOM_TO_TOP | LINES\n" +
        "gradient_direction=LEFT_TO_RIGHT\n" +
        "gradient_darkness=25\n\n" +
        "# === Text ===\n" +
        "# text_format: NONE | DURABILITY | PERCENT | DURABILITY_MAX | FULL\n" +
        "text_format=PERCENT\n" +
        "text_scale=0.9\n" +
        "text_offset_x=17\n" +
        "text_offset_y=-1\n" +
        "text_outline=true\n" +
        "text_sync_bar_color=false\n" +
        "text_outline_sync_bar_color=false\n\n" +
        "# === Color Ranges === (color_range=minPct-maxPct:#RRGGBB)\n" +
        "color_range=0-10:#A00000\n" +
        "color_range=11-16:#CC0000\n" +
        "color_range=17-26:#CC5500\n" +
        "color_range=27-35:#FF8000\n" +
        "color_range=36-45:#FFD700\n" +
        "color_range=46-56:#B3B800\n" +
        "color_range=57-68:#4CD964\n" +
        "color_range=69-78:#40A040\n" +
        "color_range=79-87:#33CCCC\n" +
        "color_range=88-94:#66B2FF\n" +
        "color_range=95-100:#4A90E2\n";

    /**
     * Replaces the colour ranges with a grey ramp over the same eleven percent bands. It turns
     * icons off, enables all_colors_mode, uses FULL text, and sets a white flicker at a threshold
     * of 15.
     */
    private static final String PRESET_BLACK_AND_WHITE_CONTENT =
        "# Armor HUD Durability Config  (hot reload - no restart needed!)\n\n" +
        "# === General ===\n" +
        "bars_enabled=true\n" +
        "# hud_layout: HORIZONTAL_ICONS_LEFT | HORIZONTAL_ICONS_RIGHT | VERTICAL_ICONS_BOTTOM | VERTICAL_ICONS_TOP\n" +
        "hud_layout=HORIZONTAL_ICONS_LEFT\n" +
        "# render_rate: bar redraw Hz (0=every frame, 0.01-60 to throttle)\n" +
        "render_rate=0.0\n\n" +
        "# === Icons ===\n" +
        "show_icons=false\n" +
        "icon_scale=1.0\n\n" +
        "# === Bars ===\n" +
        "bar_height=7\n" +
        "bar_width=65\n" +
        "border_size=2.0\n" +
        "border_color=000000\n" +
        "corner_radius=2\n" +
        "# position: BOTTOM_LEFT | BOTTOM_RIGHT | TOP_LEFT | TOP_RIGHT | BOTTOM_CENTER | CUSTOM\n" +
        "position=BOTTOM_LEFT\n" +
        "custom_x=10\n" +
        "custom_y=300\n" +
        "bar_gap=0\n" +
        "all_colors_mode=true\n" +
        "# fill_direction: RIGHT_TO_LEFT | LEFT_TO_RIGHT | TOP_TO_BOTTOM | BOTTOM_TO_TOP\n" +
        "fill_direction=LEFT_TO_RIGHT\n\n" +
        "# === Flicker ===\n" +
        "flicker_threshold=15\n" +
        "# flicker_condition: BELOW | ABOVE\n" +
        "flicker_condition=BELOW\n" +
        "flicker_color=FFFFFF\n" +
        "flicker_smooth=true\n" +
        "# flicker_speed: VERY_SHORT | SHORT | MEDIUM | LONG\n" +
        "flicker_speed=VERY_SHORT\n" +
        "flicker_freq_low=3.2\n" +
        "flicker_freq_high=1.3\n\n" +
        "# === Gradient ===\n" +
        "# gradient_direction: LEFT_TO_RIGHT | RIGHT_TO_LEFT | TOP_TO_BOTTOM | BOTTOM_TO_TOP | LINES\n" +
        "gradient_direction=LEFT_TO_RIGHT\n" +
        "gradient_darkness=25\n\n" +
        "# === Text ===\n" +
        "# text_format: NONE | DURABILITY | PERCENT | DURABILITY_MAX | FULL\n" +
        "text_format=FULL\n" +
        "text_scale=0.8\n" +
        "text_offset_x=3\n" +
        "text_offset_y=-1\n" +
        "text_outline=true\n" +
        "text_sync_bar_color=false\n" +
        "text_outline_sync_bar_color=false\n\n" +
        "# === Color Ranges === (color_range=minPct-maxPct:#RRGGBB)\n" +
        "color_range=0-10:#0D0D0D\n" +
        "color_range=11-16:#222222\n" +
        "color_range=17-26:#373737\n" +
        "color_range=27-35:#4F4F4F\n" +
        "color_range=36-45:#676767\n" +
        "color_range=46-56:#828282\n" +
        "color_range=57-68:#9E9E9E\n" +
        "color_range=69-78:#BCBCBC\n" +
        "color_range=79-87:#D4D4D4\n" +
        "color_range=88-94:#E8E8E8\n" +
        "color_range=95-100:#F9F9F9\n";

    /**
     * The only bundled preset that uses the LINES gradient direction, on 50x8 bars.
     */
    private static final String PRESET_I_LINES_CONTENT =
        "# Armor HUD Durability Config  (hot reload - no restart needed!)\n\n" +
        "# === General ===\n" +
        "bars_enabled=true\n" +
        "# hud_layout: HORIZONTAL_ICONS_LEFT | HORIZONTAL_ICONS_RIGHT | VERTICAL_ICONS_BOTTOM | VERTICAL_ICONS_TOP\n" +
        "hud_layout=HORIZONTAL_ICONS_LEFT\n" +
        "# render_rate: bar redraw Hz (0=every frame, 0.01-60 to throttle)\n" +
        "render_rate=0.0\n\n" +
        "# === Icons ===\n" +
        "show_icons=true\n" +
        "icon_scale=1.0\n\n" +
        "# === Bars ===\n" +
        "bar_height=8\n" +
        "bar_width=50\n" +
        "border_size=2.0\n" +
        "border_color=000000\n" +
        "corner_radius=1\n" +
        "# position: BOTTOM_LEFT | BOTTOM_RIGHT | TOP_LEFT | TOP_RIGHT | BOTTOM_CENTER | CUSTOM\n" +
        "position=BOTTOM_LEFT\n" +
        "custom_x=10\n" +
        "custom_y=300\n" +
        "bar_gap=0\n" +
        "all_colors_mode=false\n" +
        "# fill_direction: RIGHT_TO_LEFT | LEFT_TO_RIGHT | TOP_TO_BOTTOM | BOTTOM_TO_TOP\n" +
        "fill_direction=LEFT_TO_RIGHT\n\n" +
        "# === Flicker ===\n" +
        "flicker_threshold=20\n" +
        "# flicker_condition: BELOW | ABOVE\n" +
        "flicker_condition=BELOW\n" +
        "flicker_color=FF0000\n" +
        "flicker_smooth=true\n" +
        "# flicker_speed: VERY_SHORT | SHORT | MEDIUM | LONG\n" +
        "flicker_speed=VERY_SHORT\n" +
        "flicker_freq_low=3.2\n" +
        "flicker_freq_high=1.3\n\n" +
        "# === Gradient ===\n" +
        "# gradient_direction: LEFT_TO_RIGHT | RIGHT_TO_LEFT | TOP_TO_BOTTOM | BOTTOM_TO_TOP | LINES\n" +
        "gradient_direction=LINES\n" +
        "gradient_darkness=25\n\n" +
        "# === Text ===\n" +
        "# text_format: NONE | DURABILITY | PERCENT | DURABILITY_MAX | FULL\n" +
        "text_format=DURABILITY_MAX\n" +
        "text_scale=0.8\n" +
        "text_offset_x=2\n" +
        "text_offset_y=-1\n" +
        "text_outline=true\n" +
        "text_sync_bar_color=true\n" +
        "text_outline_sync_bar_color=false\n\n" +
        "# === Color Ranges === (color_range=minPct-maxPct:#RRGGBB)\n" +
        "color_range=0-10:#A00000\n" +
        "color_range=11-16:#CC0000\n" +
        "color_range=17-26:#CC5500\n" +
        "color_range=27-35:#FF8000\n" +
        "color_range=36-45:#FFD700\n" +
        "color_range=46-56:#B3B800\n" +
        "color_range=57-68:#4CD964\n" +
        "color_range=69-78:#40A040\n" +
        "color_range=79-87:#33CCCC\n" +
        "color_range=88-94:#66B2FF\n" +
        "color_range=95-100:#4A90E2\n";

    /**
     * Has a single 0-100 range, so getBarColor returns the same green at every percent.
     * flicker_threshold=0 turns flicker off through getFlickerFactor's early return.
     */
    private static final String PRESET_ONE_COLOR_CONTENT =
        "# Armor HUD Durability Config  (hot reload - no restart needed!)\n\n" +
        "# === General ===\n" +
        "bars_enabled=true\n" +
        "# hud_layout: HORIZONTAL_ICONS_LEFT | HORIZONTAL_ICONS_RIGHT | VERTICAL_ICONS_BOTTOM | VERTICAL_ICONS_TOP\n" +
        "hud_layout=HORIZONTAL_ICONS_LEFT\n" +
        "# render_rate: bar redraw Hz (0=every frame, 0.01-60 to throttle)\n" +
        "render_rate=0.0\n\n" +
        "# === Icons ===\n" +
        "show_icons=true\n" +
        "icon_scale=1.0\n\n" +
        "# === Bars ===\n" +
        "bar_height=6\n" +
        "bar_width=65\n" +
        "border_size=2.0\n" +
        "border_color=000000\n" +
        "corner_radius=0\n" +
        "# position: BOTTOM_LEFT | BOTTOM_RIGHT | TOP_LEFT | TOP_RIGHT | BOTTOM_CENTER | CUSTOM\n" +
        "position=BOTTOM_LEFT\n" +
        "custom_x=10\n" +
        "custom_y=300\n" +
        "bar_gap=-3\n" +
        "all_colors_mode=true\n" +
        "# fill_direction: RIGHT_TO_LEFT | LEFT_TO_RIGHT | TOP_TO_BOTTOM | BOTTOM_TO_TOP\n" +
        "fill_direction=LEFT_TO_RIGHT\n\n" +
        "# === Flicker ===\n" +
        "flicker_threshold=0\n" +
        "# flicker_condition: BELOW | ABOVE\n" +
        "flicker_condition=BELOW\n" +
        "flicker_color=00FF00\n" +
        "flicker_smooth=true\n" +
        "# flicker_speed: VERY_SHORT | SHORT | MEDIUM | LONG\n" +
        "flicker_speed=VERY_SHORT\n" +
        "flicker_freq_low=3.2\n" +
        "flicker_freq_high=1.3\n\n" +
        "# === Gradient ===\n" +
        "# gradient_direction: LEFT_TO_RIGHT | RIGHT_TO_LEFT | TOP_TO_BOTTOM | BOTTOM_TO_TOP | LINES\n" +
        "gradient_direction=LEFT_TO_RIGHT\n" +
        "gradient_darkness=25\n\n" +
        "# === Text ===\n" +
        "# text_format: NONE | DURABILITY | PERCENT | DURABILITY_MAX | FULL\n" +
        "text_format=PERCENT\n" +
        "text_scale=0.8\n" +
        "text_offset_x=3\n" +
        "text_offset_y=-1\n" +
        "text_outline=true\n" +
        "text_sync_bar_color=true\n" +
        "text_outline_sync_bar_color=false\n\n" +
        "# === Color Ranges === (color_range=minPct-maxPct:#RRGGBB)\n" +
        "color_range=0-100:#00FF00\n";

    /**
     * Uses a pink ramp over the standard percent bands, a dark tinted border colour, and a flicker
     * colour taken from the middle of the ramp.
     */
    private static final String PRESET_PINKY_CONTENT =
        "# Armor HUD Durability Config  (hot reload - no restart needed!)\n\n" +
        "# === General ===\n" +
        "bars_enabled=true\n" +
        "# hud_layout: HORIZONTAL_ICONS_LEFT | HORIZONTAL_ICONS_RIGHT | VERTICAL_ICONS_BOTTOM | VERTICAL_ICONS_TOP\n" +
        "hud_layout=HORIZONTAL_ICONS_LEFT\n" +
        "# render_rate: bar redraw Hz (0=every frame, 0.01-60 to throttle)\n" +
        "render_rate=0.0\n\n" +
        "# === Icons ===\n" +
        "show_icons=true\n" +
        "icon_scale=1.0\n\n" +
        "# === Bars ===\n" +
        "bar_height=7\n" +
        "bar_width=60\n" +
        "border_size=2.0\n" +
        "border_color=2D0015\n" +
        "corner_radius=2\n" +
        "# position: BOTTOM_LEFT | BOTTOM_RIGHT | TOP_LEFT | TOP_RIGHT | BOTTOM_CENTER | CUSTOM\n" +
        "position=BOTTOM_LEFT\n" +
        "custom_x=10\n" +
        "custom_y=300\n" +
        "bar_gap=-1\n" +
        "all_colors_mode=true\n" +
        "# fill_direction: RIGHT_TO_LEFT | LEFT_TO_RIGHT | TOP_TO_BOTTOM | BOTTOM_TO_TOP\n" +
        "fill_direction=LEFT_TO_RIGHT\n\n" +
        "# === Flicker ===\n" +
        "flicker_threshold=20\n" +
        "# flicker_condition: BELOW | ABOVE\n" +
        "flicker_condition=BELOW\n" +
        "flicker_color=CF3071\n" +
        "flicker_smooth=true\n" +
        "# flicker_speed: VERY_SHORT | SHORT | MEDIUM | LONG\n" +
        "flicker_speed=VERY_SHORT\n" +
        "flicker_freq_low=3.2\n" +
        "flicker_freq_high=1.3\n\n" +
        "# === Gradient ===\n" +
        "# gradient_direction: LEFT_TO_RIGHT | RIGHT_TO_LEFT | TOP_TO_BOTTOM | BOTTOM_TO_TOP | LINES\n" +
        "gradient_direction=LEFT_TO_RIGHT\n" +
        "gradient_darkness=25\n\n" +
        "# === Text ===\n" +
        "# text_format: NONE | DURABILITY | PERCENT | DURABILITY_MAX | FULL\n" +
        "text_format=DURABILITY_MAX\n" +
        "text_scale=0.8\n" +
        "text_offset_x=3\n" +
        "text_offset_y=-1\n" +
        "text_outline=true\n" +
        "text_sync_bar_color=false\n" +
        "text_outline_sync_bar_color=false\n\n" +
        "# === Color Ranges === (color_range=minPct-maxPct:#RRGGBB)\n" +
        "color_range=0-10:#5C002B\n" +
        "color_range=11-16:#730037\n" +
        "color_range=17-26:#8A0042\n" +
        "color_range=27-35:#A1004E\n" +
        "color_range=36-45:#B8145D\n" +
        "color_range=46-56:#CF3071\n" +
        "color_range=57-68:#E64D87\n" +
        "color_range=69-78:#F56E9D\n" +
        "color_range=79-87:#FF8FB5\n" +
        "color_range=88-94:#FFAEC9\n" +
        "color_range=95-100:#FFD1E1\n";

    /**
     * Keeps the standard colour bands but enables all_colors_mode with overlapping bars (bar_gap
     * -3) and square corners.
     */
    private static final String PRESET_RAINBOW_CONTENT =
        "# Armor HUD Durability Config  (hot reload - no restart needed!)\n\n" +
        "# === General ===\n" +
        "bars_enabled=true\n" +
        "# hud_layout: HORIZONTAL_ICONS_LEFT | HORIZONTAL_ICONS_RIGHT | VERTICAL_ICONS_BOTTOM | VERTICAL_ICONS_TOP\n" +
        "hud_layout=HORIZONTAL_ICONS_LEFT\n" +
        "# render_rate: bar redraw Hz (0=every frame, 0.01-60 to throttle)\n" +
        "render_rate=0.0\n\n" +
        "# === Icons ===\n" +
        "show_icons=true\n" +
        "icon_scale=1.0\n\n" +
        "# === Bars ===\n" +
        "bar_height=6\n" +
        "bar_width=65\n" +
        "border_size=2.0\n" +
        "border_color=000000\n" +
        "corner_radius=0\n" +
        "# position: BOTTOM_LEFT | BOTTOM_RIGHT | TOP_LEFT | TOP_RIGHT | BOTTOM_CENTER | CUSTOM\n" +
        "position=BOTTOM_LEFT\n" +
        "custom_x=10\n" +
        "custom_y=300\n" +
        "bar_gap=-3\n" +
        "all_colors_mode=true\n" +
        "# fill_direction: RIGHT_TO_LEFT | LEFT_TO_RIGHT | TOP_TO_BOTTOM | BOTTOM_TO_TOP\n" +
        "fill_direction=LEFT_TO_RIGHT\n\n" +
        "# === Flicker ===\n" +
        "flicker_threshold=20\n" +
        "# flicker_condition: BELOW | ABOVE\n" +
        "flicker_condition=BELOW\n" +
        "flicker_color=FF0000\n" +
        "flicker_smooth=true\n" +
        "# flicker_speed: VERY_SHORT | SHORT | MEDIUM | LONG\n" +
        "flicker_speed=VERY_SHORT\n" +
        "flicker_freq_low=3.2\n" +
        "flicker_freq_high=1.3\n\n" +
        "# === Gradient ===\n" +
        "# gradient_direction: LEFT_TO_RIGHT | RIGHT_TO_LEFT | TOP_TO_BOTTOM | BOTTOM_TO_TOP | LINES\n" +
        "gradient_direction=LEFT_TO_RIGHT\n" +
        "gradient_darkness=25\n\n" +
        "# === Text ===\n" +
        "# text_format: NONE | DURABILITY | PERCENT | DURABILITY_MAX | FULL\n" +
        "text_format=DURABILITY_MAX\n" +
        "text_scale=0.8\n" +
        "text_offset_x=17\n" +
        "text_offset_y=-1\n" +
        "text_outline=true\n" +
        "text_sync_bar_color=false\n" +
        "text_outline_sync_bar_color=false\n\n" +
        "# === Color Ranges === (color_range=minPct-maxPct:#RRGGBB)\n" +
        "color_range=0-10:#A00000\n" +
        "color_range=11-16:#CC0000\n" +
        "color_range=17-26:#CC5500\n" +
        "color_range=27-35:#FF8000\n" +
        "color_range=36-45:#FFD700\n" +
        "color_range=46-56:#B3B800\n" +
        "color_range=57-68:#4CD964\n" +
        "color_range=69-78:#40A040\n" +
        "color_range=79-87:#33CCCC\n" +
        "color_range=88-94:#66B2FF\n" +
        "color_range=95-100:#4A90E2\n";

    /**
     * Shrinks the bars to 24x3, centres them at the bottom, and hides both the icons and the text.
     */
    private static final String PRESET_MINI_CONTENT =
        "# Armor HUD Durability Config  (hot reload - no restart needed!)\n\n" +
        "# === General ===\n" +
        "bars_enabled=true\n" +
        "# hud_layout: HORIZONTAL_ICONS_LEFT | HORIZONTAL_ICONS_RIGHT | VERTICAL_ICONS_BOTTOM | VERTICAL_ICONS_TOP\n" +
        "hud_layout=HORIZONTAL_ICONS_LEFT\n" +
        "# render_rate: bar redraw Hz (0=every frame, 0.01-60 to throttle)\n" +
        "render_rate=0.0\n\n" +
        "# === Icons ===\n" +
        "show_icons=false\n" +
        "icon_scale=1.0\n\n" +
        "# === Bars ===\n" +
        "bar_height=3\n" +
        "bar_width=24\n" +
        "border_size=1.0\n" +
        "border_color=000000\n" +
        "corner_radius=0\n" +
        "# position: BOTTOM_LEFT | BOTTOM_RIGHT | TOP_LEFT | TOP_RIGHT | BOTTOM_CENTER | CUSTOM\n" +
        "position=BOTTOM_CENTER\n" +
        "custom_x=10\n" +
        "custom_y=300\n" +
        "bar_gap=-1\n" +
        "all_colors_mode=false\n" +
        "# fill_direction: RIGHT_TO_LEFT | LEFT_TO_RIGHT | TOP_TO_BOTTOM | BOTTOM_TO_TOP\n" +
        "fill_direction=LEFT_TO_RIGHT\n\n" +
        "# === Flicker ===\n" +
        "flicker_threshold=20\n" +
        "# flicker_condition: BELOW | ABOVE\n" +
        "flicker_condition=BELOW\n" +
        "flicker_color=FF0000\n" +
        "flicker_smooth=true\n" +
        "# flicker_speed: VERY_SHORT | SHORT | MEDIUM | LONG\n" +
        "flicker_speed=VERY_SHORT\n" +
        "flicker_freq_low=3.2\n" +
        "flicker_freq_high=1.3\n\n" +
        "# === Gradient ===\n" +
        "# gradient_direction: LEFT_TO_RIGHT | RIGHT_TO_LEFT | TOP_TO_BOTTOM | BOTTOM_TO_TOP | LINES\n" +
        "gradient_direction=LEFT_TO_RIGHT\n" +
        "gradient_darkness=25\n\n" +
        "# === Text ===\n" +
        "# text_format: NONE | DURABILITY | PERCENT | DURABILITY_MAX | FULL\n" +
        "text_format=NONE\n" +
        "text_scale=0.8\n" +
        "text_offset_x=17\n" +
        "text_offset_y=-1\n" +
        "text_outline=true\n" +
        "text_sync_bar_color=true\n" +
        "text_outline_sync_bar_color=false\n\n" +
        "# === Color Ranges === (color_range=minPct-maxPct:#RRGGBB)\n" +
        "color_range=0-10:#A00000\n" +
        "color_range=11-16:#CC0000\n" +
        "color_range=17-26:#CC5500\n" +
        "color_range=27-35:#FF8000\n" +
        "color_range=36-45:#FFD700\n" +
        "color_range=46-56:#B3B800\n" +
        "color_range=57-68:#4CD964\n" +
        "color_range=69-78:#40A040\n" +
        "color_range=79-87:#33CCCC\n" +
        "color_range=88-94:#66B2FF\n" +
        "color_range=95-100:#4A90E2\n";

    // ── init ──────────────────────────────────────────────────────────────────

    public static void init() {
        // If this fails, the failure is ignored here; each preset write below then logs its own
        // warning instead.
        try { Files.createDirectories(PRESETS_DIR); } catch (Exception ignored) {}

        // Delete legacy presets
        deleteLegacyPreset("default");
        deleteLegacyPreset("Simple");

        // Always overwrite built-in presets
        writeBuiltinPreset(PRESET_DEFAULT, PRESET_DEFAULT_CONTENT);
        writeBuiltinPreset("Simple1", PRESET_SIMPLE1_CONTENT);
        writeBuiltinPreset("Simple2", PRESET_SIMPLE2_CONTENT);
        writeBuiltinPreset("Vertical", PRESET_VERTICAL_CONTENT);
        writeBuiltinPreset("Black_and_white", PRESET_BLACK_AND_WHITE_CONTENT);
        writeBuiltinPreset("I_lines", PRESET_I_LINES_CONTENT);
        writeBuiltinPreset("One_color", PRESET_ONE_COLOR_CONTENT);
        writeBuiltinPreset("Pinky", PRESET_PINKY_CONTENT);
        writeBuiltinPreset("Rainbow", PRESET_RAINBOW_CONTENT);
        writeBuiltinPreset("mini", PRESET_MINI_CONTENT);

        // Runs only on first start. The fields are filled from the Default text and written out,
        // so the main file always exists before load and the watcher run.
        if (!Files.exists(CONFIG_PATH)) {
            // Called before parsing so the list is non-empty even if no color_range line in the
            // text were to parse.
            resetColorRanges();
            loadFromString(PRESET_DEFAULT_CONTENT);
            activePreset = PRESET_DEFAULT;
            save();
        }
        // Also runs right after the first-run save, where it re-reads the values just written.
        load();
        // Started last, after any first-run save. The directory is registered only here, so that
        // earlier write produces no reload event.
        startWatcher();
    }

    private static void writeBuiltinPreset(String name, String content) {
        // The names are fixed constants, so they skip the sanitising that savePreset and
        // loadPreset apply.
        Path p = PRESETS_DIR.resolve(name + ".toml");
        // Files.newBufferedWriter with no options creates the file or truncates an existing one,
        // so the preset is fully replaced.
        try (Writer w = Files.newBufferedWriter(p)) {
            w.write(content);
        } catch (Exception e) {
            LOGGER.warn("Could not write built-in preset '" + name + "': " + e.getMessage());
        }
    }

    private static void deleteLegacyPreset(String name) {
        // A missing file is not an error, and any other failure is ignored.
        Path p = PRESETS_DIR.resolve(name + ".toml");
        try { Files.deleteIfExists(p); } catch (Exception ignored) {}
    }

    // ── Color Ranges ──────────────────────────────────────────────────────────

    public static void resetColorRanges() {
        colorRanges.clear();
        colorRanges.add(new ColorRange(  0,  10, 0xA00000));   // deep red
        colorRanges.add(new ColorRange( 11,  16, 0xCC0000));   // bright red
        colorRanges.add(new ColorRange( 17,  26, 0xCC5500));   // orange
        colorRanges.add(new ColorRange( 27,  35, 0xFF8000));   // amber
        colorRanges.add(new ColorRange( 36,  45, 0xFFD700));   // yellow
        colorRanges.add(new ColorRange( 46,  56, 0xB3B800));   // olive
        colorRanges.add(new ColorRange( 57,  68, 0x4CD964));   // mid green
        colorRanges.add(new ColorRange( 69,  78, 0x40A040));   // strong green
        colorRanges.add(new ColorRange( 79,  87, 0x33CCCC));   // cyan
        colorRanges.add(new ColorRange( 88,  94, 0x66B2FF));   // light blue
        colorRanges.add(new ColorRange( 95, 100, 0x4A90E2));   // blue
    }

    /**
     * Returns the colour of the first range containing percent, made opaque by setting the alpha
     * byte. With the default ranges, 50 falls in 46-56 and gives 0xFFB3B800. A percent covered by
     * no range, such as 101, gives opaque grey 0xFFAAAAAA.
     */
    public static int getBarColor(int percent) {
        for (ColorRange r : colorRanges)
            if (percent >= r.minPct && percent <= r.maxPct) return r.color | 0xFF000000;
        return 0xFFAAAAAA;
    }

    /**
     * Returns a color interpolated between the two nearest color-range zones.
     * percent is 0–100 (same scale as minPct/maxPct).
     */
    public static int getBlendedColor(float percent) {
        // Returns the same grey fallback as getBarColor. This check also guarantees that the loop
        // below sets prev or next, since every midpoint is either at or below percent, or at or
        // above it.
        if (colorRanges.isEmpty()) return 0xFFAAAAAA;
        // Values outside 0..100 are clamped, so -5 is treated as 0.
        percent = Math.max(0f, Math.min(100f, percent));

        // Find the two zones whose midpoints bracket this percent
        ColorRange prev = null, next = null;
        // These starting values only matter after the null checks have let the first candidate in.
        // prev then keeps the largest midpoint at or below percent, and next keeps the smallest
        // midpoint at or above it.
        float prevMid = 0, nextMid = 100;
        for (ColorRange r : colorRanges) {
            // With the default ranges, 0-10 has midpoint 5 and 11-16 has midpoint 13.5.
            float mid = (r.minPct + r.maxPct) / 2f;
            if (mid <= percent && (prev == null || mid >= prevMid)) { prev = r; prevMid = mid; }
            if (mid >= percent && (next == null || mid <= nextMid)) { next = r; nextMid = mid; }
        }
        // Below the lowest midpoint (for example percent 2 with the default ranges) there is
        // nothing to blend from, so the first zone's colour is used unchanged. Above the highest
        // midpoint, the next line does the same with the last zone.
        if (prev == null) return next.color | 0xFF000000;
        if (next == null) return prev.color | 0xFF000000;
        // Happens when percent lands exactly on a midpoint, for example 5 with the default ranges.
        if (prev == next) return prev.color | 0xFF000000;

        float span = nextMid - prevMid;
        // Worked example with the default ranges at percent 13: prevMid is 5, nextMid is 13.5,
        // span is 8.5, and t = 8/8.5 ≈ 0.94. The result is almost the colour of the 11-16 band.
        // The span guard avoids dividing by zero.
        float t = span <= 0.0001f ? 0f : (percent - prevMid) / span;
        return lerpColor(prev.color | 0xFF000000, next.color | 0xFF000000, t);
    }

    /**
     * t is clamped so a blend never overshoots either endpoint. Input alpha is discarded and the
     * result is always opaque.
     */
    private static int lerpColor(int from, int to, float t) {
        // Each channel is then interpolated on its own. For example, red 0xA0 (160) to 0xCC (204)
        // at t 0.5 gives 182.
        t = Math.max(0f, Math.min(1f, t));
        int r = lerp((from >> 16) & 0xFF, (to >> 16) & 0xFF, t);
        int g = lerp((from >>  8) & 0xFF, (to >>  8) & 0xFF, t);
        int b = lerp((from      ) & 0xFF, (to      ) & 0xFF, t);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Returns a factor in 0..1 for blendFlicker, or -1 when the bar should not flicker. The result
     * depends only on percent, the flicker fields and the given clock value, so the caller
     * controls the timing.
     */
    public static float getFlickerFactor(int percent, long gameTimeMs) {
        if (flickerThreshold == 0) return -1f;
        // The comparisons are strict. With threshold 20 and BELOW, percent 20 does not flicker and
        // 19 does.
        boolean should = flickerCondition == FlickerCondition.BELOW
            ? percent < flickerThreshold : percent > flickerThreshold;
        if (!should) return -1f;

        // Frequency moves from freq_high at the threshold towards freq_low at the far end
        float range = flickerCondition == FlickerCondition.BELOW ? flickerThreshold : (100 - flickerThreshold);
        // Keeps the division below defined, for example with ABOVE and a threshold of 100, where
        // the range would be 0.
        if (range <= 0) range = 1;
        float dist  = flickerCondition == FlickerCondition.BELOW
            ? (flickerThreshold - percent) : (percent - flickerThreshold);
        float t     = Math.max(0, Math.min(1, dist / range));
        // Worked example with threshold 20, BELOW, percent 10, freqHigh 1.3 and freqLow 3.2: dist
        // 10 and range 20 give t 0.5, so freq = 1.3 + 0.5 × 1.9 = 2.25 Hz. At percent 0, t is 1
        // and freq is 3.2 Hz.
        float freq  = flickerFreqHigh + t * (flickerFreqLow - flickerFreqHigh);

        // freq controls how fast it blinks
        float period = 1000f / Math.max(0.01f, freq);
        // The modulo uses the period truncated to whole milliseconds (444 in the example), so the
        // phase stays within 0..1 and restarts each period.
        float phase = ((gameTimeMs % (long)period) / period); // 0..1
        if (flickerSmooth) {
            // The factor is 0 at phase 0, rises to 1 at phase 0.5 and returns to 0, so the bar
            // fades into and out of the flicker colour.
            return (float) (0.5 - 0.5 * Math.cos(phase * 2 * Math.PI)); // sine pulse
        } else {
            // The flicker colour shows for the first half of each period and the bar colour for
            // the second half.
            return phase < 0.5f ? 1.0f : 0.0f; // hard on/off square wave
        }
    }

    /**
     * A factor of 0 keeps the bar colour and 1 gives the flicker colour, channel by channel. The
     * factor is not clamped here, so callers must handle getFlickerFactor's -1 "no flicker" result
     * before calling. The input alpha bytes are replaced and the result is always opaque.
     */
    public static int blendFlicker(int barColor, float factor) {
        int fc = flickerColor | 0xFF000000, bc = barColor | 0xFF000000;
        int r = lerp((bc>>16)&0xFF, (fc>>16)&0xFF, factor);
        int g = lerp((bc>> 8)&0xFF, (fc>> 8)&0xFF, factor);
        int b = lerp((bc    )&0xFF, (fc    )&0xFF, factor);
        return 0xFF000000 | (r<<16) | (g<<8) | b;
    }

    /**
     * Rounds to the nearest integer, so a blend from 160 to 204 at t 0.5 gives exactly 182.
     */
    private static int lerp(int a, int b, float t) { return Math.round(a + (b - a) * t); }

    // ── Presets ───────────────────────────────────────────────────────────────

    public static void savePreset(String name) {
        // A null or whitespace-only name writes nothing and logs nothing.
        if (name == null || name.isBlank()) return;
        // Any character other than an ASCII letter, digit, underscore or hyphen becomes an
        // underscore, so "My Preset!" is saved as My_Preset_.toml. loadPreset applies the same
        // rule, so the same typed name finds the file again.
        String safe = name.trim().replaceAll("[^a-zA-Z0-9_\\-]", "_");
        Path p = PRESETS_DIR.resolve(safe + ".toml");
        // Writes the current in-memory settings and overwrites a file of the same name. A preset
        // saved under a built-in name is replaced again at the next init.
        try (Writer w = Files.newBufferedWriter(p)) {
            writeFields(w);
            LOGGER.info("ArmorHUD preset saved: " + safe);
        } catch (Exception e) { LOGGER.warn("Preset save error: " + e.getMessage()); }
    }

    /**
     * Returns false for a blank name or a missing file, and leaves the settings untouched in both
     * cases.
     */
    public static boolean loadPreset(String name) {
        if (name == null || name.isBlank()) return false;
        String safe = name.trim().replaceAll("[^a-zA-Z0-9_\\-]", "_");
        Path p = PRESETS_DIR.resolve(safe + ".toml");
        if (!Files.exists(p)) return false;
        try {
            // Merges the preset over the current fields. Keys the preset lacks keep their current
            // values, and the colour ranges are replaced only if the preset has at least one valid
            // color_range line. loadFromPath logs its own read errors.
            loadFromPath(p);
            activePreset = safe;
            // Copying the settings into the main file makes them survive a restart. The write also
            // triggers the watcher, which queues a reload of the same values on the game thread.
            save();
            return true;
        } catch (Exception e) { LOGGER.warn("Preset load error: " + e.getMessage()); return false; }
    }

    public static List<String> listPresets() {
        List<String> names = new ArrayList<>();
        // The glob matches only names ending in .toml. A missing or unreadable directory leaves
        // the list empty, so the result is just custom.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(PRESETS_DIR, "*.toml")) {
            for (Path p : ds) {
                String n = p.getFileName().toString();
                // Removes the five characters of ".toml", so Pinky.toml becomes Pinky.
                names.add(n.substring(0, n.length() - 5));
            }
        } catch (Exception ignored) {}
        // Uses natural String order, so names starting with uppercase letters come before
        // lowercase ones. mini therefore sorts after Vertical.
        Collections.sort(names);
        // PRESET_CUSTOM is always listed, first, even when no custom.toml exists.
        if (!names.contains(PRESET_CUSTOM)) names.add(0, PRESET_CUSTOM);
        return names;
    }

    // ── Save / Load ───────────────────────────────────────────────────────────

    public static void save() {
        // Creates or truncates the main file. Because the watcher watches this file, every save
        // also leads to a reload on the game thread.
        try (Writer w = Files.newBufferedWriter(CONFIG_PATH)) {
            writeFields(w);
        } catch (Exception e) { LOGGER.warn("Config save error: " + e.getMessage()); }
    }

    /**
     * Must stay in step with parseLines. A new setting needs a line here and a matching assignment
     * there, or it will be lost after a save followed by a reload. Floats use Java's default text,
     * for example 1.0, and colours become six uppercase hex digits, for example 0xFF0000 becomes
     * FF0000.
     */
    private static void writeFields(Writer w) throws IOException {
        w.write("# Armor HUD Durability Config  (hot reload - no restart needed!)\n\n");
        w.write("# === General ===\n");
        w.write("bars_enabled=" + barsEnabled + "\n");
        w.write("# hud_layout: HORIZONTAL_ICONS_LEFT | HORIZONTAL_ICONS_RIGHT | VERTICAL_ICONS_BOTTOM | VERTICAL_ICONS_TOP\n");
        w.write("hud_layout=" + hudLayout.name() + "\n");
        w.write("# render_rate: bar redraw Hz (0=every frame, 0.01-60 to throttle)\n");
        w.write("render_rate=" + renderRate + "\n\n");
        w.write("# === Icons ===\n");
        w.write("show_icons=" + showIcons + "\n");
        w.write("icon_scale=" + iconScale + "\n\n");
        w.write("# === Bars ===\n");
        w.write("bar_height=" + barHeight + "\n");
        w.write("bar_width=" + barWidth + "\n");
        w.write("border_size=" + borderSize + "\n");
        w.write("border_color=" + String.format("%06X", borderColor & 0xFFFFFF) + "\n");
        w.write("corner_radius=" + cornerRadius + "\n");
        w.write("# position: BOTTOM_LEFT | BOTTOM_RIGHT | TOP_LEFT | TOP_RIGHT | BOTTOM_CENTER | CUSTOM\n");
        w.write("position=" + position.name() + "\n");
        w.write("custom_x=" + customX + "\n");
        w.write("custom_y=" + customY + "\n");
        w.write("bar_gap=" + barGap + "\n");
        w.write("all_colors_mode=" + allColorsMode + "\n");
        w.write("# fill_direction: RIGHT_TO_LEFT | LEFT_TO_RIGHT | TOP_TO_BOTTOM | BOTTOM_TO_TOP\n");
        w.write("fill_direction=" + fillDir.name() + "\n\n");
        w.write("# === Flicker ===\n");
        w.write("flicker_threshold=" + flickerThreshold + "\n");
        w.write("# flicker_condition: BELOW | ABOVE\n");
        w.write("flicker_condition=" + flickerCondition.name() + "\n");
        w.write("flicker_color=" + String.format("%06X", flickerColor & 0xFFFFFF) + "\n");
        w.write("flicker_smooth=" + flickerSmooth + "\n");
        w.write("# flicker_speed: VERY_SHORT | SHORT | MEDIUM | LONG\n");
        w.write("flicker_speed=" + flickerSpeed.name() + "\n");
        w.write("flicker_freq_low=" + flickerFreqLow + "\n");
        w.write("flicker_freq_high=" + flickerFreqHigh + "\n\n");
        w.write("# === Gradient ===\n");
        w.write("# gradient_direction: LEFT_TO_RIGHT | RIGHT_TO_LEFT | TOP_TO_BOTTOM | BOTTOM_TO_TOP | LINES\n");
        w.write("gradient_direction=" + gradientDir.name() + "\n");
        w.write("gradient_darkness=" + gradientDarkness + "\n\n");
        w.write("# === Text ===\n");
        w.write("# text_format: NONE | DURABILITY | PERCENT | DURABILITY_MAX | FULL\n");
        w.write("text_format=" + textFormat.name() + "\n");
        w.write("text_scale=" + textScale + "\n");
        w.write("text_offset_x=" + textOffsetX + "\n");
        w.write("text_offset_y=" + textOffsetY + "\n");
        w.write("text_outline=" + textOutline + "\n");
        w.write("text_sync_bar_color=" + textSyncBarColor + "\n");
        w.write("text_outline_sync_bar_color=" + textOutlineSyncBarColor + "\n\n");
        w.write("# === Color Ranges === (color_range=minPct-maxPct:#RRGGBB)\n");
        // The ranges are written in list order, and parseLines reads them back in the same order.
        // getBarColor's first-match rule on overlaps therefore still holds after a save and
        // reload.
        for (ColorRange r : colorRanges)
            w.write(String.format("color_range=%d-%d:#%06X\n", r.minPct, r.maxPct, r.color & 0xFFFFFF));
    }

    private static void startWatcher() {
        try {
            // If creating the service or registering the directory fails, the catch at the end
            // logs it and hot reload stays off. Settings already loaded are unaffected.
            watchService = FileSystems.getDefault().newWatchService();
            // Registers the whole config directory, because a single file cannot be registered.
            // Only modify events are requested, so creating or deleting the file causes no reload.
            CONFIG_PATH.getParent().register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);
            watchThread = new Thread(() -> {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        // Blocks until an event arrives. Interrupting the thread throws
                        // InterruptedException, which ends the loop.
                        WatchKey key = watchService.take();
                        List<WatchEvent<?>> events = key.pollEvents();
                        // Without reset the key is never signalled again, and no further events
                        // arrive for the directory. It is reset before the events are handled, so
                        // an error in one (the file briefly missing) cannot skip it.
                        key.reset();
                        for (WatchEvent<?> ev : events) {
                            // The context is the file name relative to the watched directory.
                            // Events for other mods' files in the same directory are skipped.
                            Path ch = (Path) ev.context();
                            if (!ch.getFileName().toString().equals("armorhuddurability.toml")) continue;
                            // Throws if the file is missing at that moment. The general catch logs
                            // it and the loop keeps waiting, with the key already reset.
                            long mod = Files.getLastModifiedTime(CONFIG_PATH).toMillis();
                            // One write often produces several modify events with the same
                            // timestamp. Comparing against the last handled time means only one
                            // reload is queued for them.
                            if (mod != lastModified) {
                                lastModified = mod;
                                // The pause runs on the watcher thread, so the game thread is not
                                // held up. The reload is queued only after the pause.
                                Thread.sleep(80);
                                // The game's thread reloads between frames, so no frame reads
                                // half-replaced settings or colour ranges.
                                Minecraft.getInstance().execute(() -> {
                                    load();
                                    LOGGER.info("ArmorHUD config reloaded.");
                                });
                            }
                        }
                    } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                    catch (Exception e) { LOGGER.warn("Watcher: " + e.getMessage()); }
                }
            }, "ArmorHUD-ConfigWatcher");
            // As a daemon, this thread does not keep the JVM running when the game exits.
            watchThread.setDaemon(true);
            watchThread.start();
        } catch (Exception e) { LOGGER.warn("Watcher start: " + e.getMessage()); }
    }

    /**
     * A missing main file changes nothing and logs nothing.
     */
    public static void load() { loadFromPath(CONFIG_PATH); }

    private static void loadFromPath(Path path) {
        if (!Files.exists(path)) return;
        // Reads the whole file before parsing. If the read fails, the warning is logged and no
        // field is touched.
        try { parseLines(Files.readAllLines(path)); }
        catch (Exception e) { LOGGER.warn("Config load: " + e.getMessage()); }
    }

    /**
     * Used on first run to apply the Default preset text without reading a file.
     */
    private static void loadFromString(String content) {
        try { parseLines(Arrays.asList(content.split("\n"))); }
        catch (Exception e) { LOGGER.warn("Config loadFromString: " + e.getMessage()); }
    }

    /**
     * Collects everything first and applies it afterwards. Plain keys go into a Properties map,
     * where later duplicates overwrite earlier ones; color_range lines go into their own list,
     * which keeps all repeats in file order.
     */
    private static void parseLines(List<String> lines) {
        Properties props = new Properties();
        List<ColorRange> loaded = new ArrayList<>();
        for (String raw : lines) {
            String line = raw.trim();
            // Only whole lines starting with # count as comments. An inline note such as
            // "bar_width=65 # wide" leaves "65 # wide" as the value, pi fails to parse it, and the
            // current width is kept.
            if (line.startsWith("#") || line.isEmpty()) continue;
            if (line.startsWith("color_range=")) {
                String val = line.substring("color_range=".length()).trim();
                // For "0-10:#A00000", this split gives "0-10" and "#A00000", and the range part
                // then splits into 0 and 10. A negative bound such as "-5-10" gives three pieces
                // and the line is skipped.
                String[] parts = val.split(":");
                if (parts.length == 2) {
                    String[] rng = parts[0].split("-");
                    if (rng.length == 2)
                        try { loaded.add(new ColorRange(
                            Integer.parseInt(rng[0].trim()),
                            Integer.parseInt(rng[1].trim()),
                            (int) Long.parseLong(parts[1].trim().replace("#",""),16))); }
                        catch (Exception ignored) {}
                }
            } else {
                // The split is at the first '=', so a value may itself contain '='. Lines with no
                // '=' or with nothing before it are ignored.
                int eq = line.indexOf('=');
                if (eq > 0) props.setProperty(line.substring(0,eq).trim(), line.substring(eq+1).trim());
            }
        }

        // Each helper receives the field's current value as its default. A key that is absent or
        // unreadable therefore keeps whatever was loaded before, not the class's initial value.
        barsEnabled        = pb(props, "bars_enabled",        barsEnabled);
        hudLayout          = pe(props, "hud_layout",          HudLayout.class,         hudLayout);
        renderRate         = Math.max(0f, Math.min(60f,  pf(props, "render_rate",     renderRate)));
        showIcons          = pb(props, "show_icons",          showIcons);
        iconScale          = Math.max(0.1f, Math.min(100f, pf(props, "icon_scale",    iconScale)));
        // Sizes, offsets and radii are taken as written with no range check. Only renderRate,
        // iconScale, barGap and the two flicker frequencies are clamped.
        barHeight          = pi(props, "bar_height",          barHeight);
        barWidth           = pi(props, "bar_width",           barWidth);
        borderSize         = pf(props, "border_size",         borderSize);
        borderColor        = phex(props, "border_color",      borderColor);
        cornerRadius       = pi(props, "corner_radius",       cornerRadius);
        position           = pe(props, "position",            BarPosition.class,       position);
        customX            = pi(props, "custom_x",            customX);
        customY            = pi(props, "custom_y",            customY);
        barGap             = Math.max(-999, Math.min(999, pi(props, "bar_gap", barGap)));
        allColorsMode      = pb(props, "all_colors_mode",     allColorsMode);
        fillDir            = pe(props, "fill_direction",      FillDirection.class,     fillDir);
        flickerThreshold   = pi(props, "flicker_threshold",   flickerThreshold);
        flickerCondition   = pe(props, "flicker_condition",   FlickerCondition.class,  flickerCondition);
        flickerColor       = phex(props, "flicker_color",     flickerColor);
        flickerSmooth      = pb(props, "flicker_smooth",      flickerSmooth);
        flickerSpeed       = pe(props, "flicker_speed",       FlickerSpeed.class,      flickerSpeed);
        flickerFreqLow     = Math.max(0.01f, Math.min(10f,   pf(props, "flicker_freq_low",  flickerFreqLow)));
        flickerFreqHigh    = Math.max(0.01f, Math.min(10f,   pf(props, "flicker_freq_high", flickerFreqHigh)));
        gradientDir        = pe(props, "gradient_direction",  GradientDirection.class, gradientDir);
        gradientDarkness   = pi(props, "gradient_darkness",   gradientDarkness);
        textFormat         = pe(props, "text_format",         TextFormat.class,        textFormat);
        textScale          = pf(props, "text_scale",          textScale);
        textOffsetX        = pi(props, "text_offset_x",       textOffsetX);
        textOffsetY        = pi(props, "text_offset_y",       textOffsetY);
        textOutline             = pb(props, "text_outline",                textOutline);
        textSyncBarColor        = pb(props, "text_sync_bar_color",         textSyncBarColor);
        textOutlineSyncBarColor = pb(props, "text_outline_sync_bar_color", textOutlineSyncBarColor);

        // The ranges are replaced only when at least one valid color_range line was parsed.
        // Otherwise the old list stays, or the defaults are restored if it is empty.
        if (!loaded.isEmpty()) { colorRanges.clear(); colorRanges.addAll(loaded); }
        else if (colorRanges.isEmpty()) resetColorRanges();
    }

    // ── Property helpers ──────────────────────────────────────────────────────

    private static int pi(Properties p, String k, int d) {
        // Accepts only whole numbers, so "7.0" or "7px" falls back to the default.
        try { return Integer.parseInt(p.getProperty(k, String.valueOf(d)).trim()); } catch (Exception e) { return d; }
    }
    private static float pf(Properties p, String k, float d) {
        try { return Float.parseFloat(p.getProperty(k, String.valueOf(d)).trim()); } catch (Exception e) { return d; }
    }
    private static boolean pb(Properties p, String k, boolean d) {
        // Boolean.parseBoolean never throws. Any value other than "true", ignoring case, gives
        // false, so "yes" turns a setting off instead of keeping the default.
        try { return Boolean.parseBoolean(p.getProperty(k, String.valueOf(d)).trim()); } catch (Exception e) { return d; }
    }
    private static int phex(Properties p, String k, int d) {
        // Removes every '#', so "#FF0000" and "FF0000" both give 0xFF0000. For an absent key, the
        // default is formatted as hex and parsed back to the same value.
        try { return (int) Long.parseLong(p.getProperty(k, String.format("%06X",d)).trim().replace("#",""),16); }
        catch (Exception e) { return d; }
    }
    private static <T extends Enum<T>> T pe(Properties p, String k, Class<T> c, T d) {
        // The value is uppercased, so "below" matches BELOW. An unknown name falls back to the
        // current value.
        try { return Enum.valueOf(c, p.getProperty(k, d.name()).trim().toUpperCase()); }
        catch (Exception e) { return d; }
    }
}
