/*
 * Checks ArmorHudConfig's static rules directly, without a started game. It covers picking or
 * blending a bar colour from the ordered colour ranges, the flicker factor over time, parsing and
 * clamping in load, the save and load round trip, and preset file names and listing. All tests
 * share the class's static fields, so each test sets the fields it asserts on.
 */
package com.lorsavio.mod;

import static com.lorsavio.mod.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lorsavio.mod.ArmorHudConfig.ColorRange;
import com.lorsavio.mod.ArmorHudConfig.FlickerCondition;

/** The colour, flicker, parsing and preset rules, on an empty game directory and no start. */
class ArmorHudConfigRulesTest {

    /**
     * The config is static and outlives each test, so the file is removed and the default ranges
     * are restored; the presets folder is recreated because the preset tests write into it and
     * list it.
     */
    @BeforeEach
    void emptyConfig() throws Exception {
        deleteConfig();
        Files.createDirectories(ArmorHudConfig.PRESETS_DIR);
        ArmorHudConfig.resetColorRanges();
    }

    @Test
    void barColourTakesTheFirstMatchingRangeAndGreyOutsideAll() {
        assertEquals(0xFF4A90E2, ArmorHudConfig.getBarColor(100));
        assertEquals(0xFFA00000, ArmorHudConfig.getBarColor(0));
        ArmorHudConfig.colorRanges.clear();
        // 45 lies in both ranges and the first listed wins; 80 still matches 40-80, so bounds are
        // inclusive; 81 matches none and gets opaque grey.
        ArmorHudConfig.colorRanges.add(new ColorRange(0, 50, 0xFF0000));
        ArmorHudConfig.colorRanges.add(new ColorRange(40, 80, 0x0000FF));
        assertEquals(0xFFFF0000, ArmorHudConfig.getBarColor(45));
        assertEquals(0xFF0000FF, ArmorHudConfig.getBarColor(80));
        assertEquals(0xFFAAAAAA, ArmorHudConfig.getBarColor(81));
    }

    @Test
    void blendedColourRunsBetweenMidpointsAndIsFlatAtBothEnds() {
        // Midpoints are (min+max)/2: 36-45 gives 40.5, where the colour is exactly that range's,
        // and 50 lies 9.5 of the 10.5 steps towards the next midpoint, 51.
        assertEquals(0xFFBABB00, ArmorHudConfig.getBlendedColor(50));   // 36-45 towards 46-56
        assertEquals(0xFFFFD700, ArmorHudConfig.getBlendedColor(40.5f));
        // Below the lowest midpoint and above the highest, the colour stays flat at the end
        // range's colour.
        assertEquals(0xFFA00000, ArmorHudConfig.getBlendedColor(2));
        assertEquals(0xFFA00000, ArmorHudConfig.getBlendedColor(-20));
        assertEquals(0xFF4A90E2, ArmorHudConfig.getBlendedColor(99));
        ArmorHudConfig.colorRanges.clear();
        assertEquals(0xFFAAAAAA, ArmorHudConfig.getBlendedColor(50));
    }

    @Test
    void flickerFactorFollowsThresholdConditionAndWave() {
        ArmorHudConfig.flickerFreqLow = ArmorHudConfig.flickerFreqHigh = 1f;   // 1000 ms period
        ArmorHudConfig.flickerThreshold = 0;
        // A threshold of 0 switches flicker off, giving -1 at any durability.
        assertEquals(-1f, ArmorHudConfig.getFlickerFactor(0, 500));
        ArmorHudConfig.flickerThreshold = 20;
        ArmorHudConfig.flickerCondition = FlickerCondition.BELOW;
        ArmorHudConfig.flickerSmooth = true;
        // BELOW is strict: 20 against a threshold of 20 stays off, while 19 flickers.
        assertEquals(-1f, ArmorHudConfig.getFlickerFactor(20, 500), "strict");
        assertEquals(-1f, ArmorHudConfig.getFlickerFactor(21, 500));
        // The smooth wave is 0 at 0 ms, 0.5 at 1250 ms and 1 at 2500 ms, so with a 1000 ms period
        // it peaks at each half period.
        assertEquals(0f, ArmorHudConfig.getFlickerFactor(19, 0), 1e-6);
        assertEquals(0.5f, ArmorHudConfig.getFlickerFactor(19, 1250), 1e-4);
        assertEquals(1f, ArmorHudConfig.getFlickerFactor(19, 2500), 1e-6);
        ArmorHudConfig.flickerCondition = FlickerCondition.ABOVE;
        assertEquals(-1f, ArmorHudConfig.getFlickerFactor(19, 500));
        assertEquals(1f, ArmorHudConfig.getFlickerFactor(21, 500), 1e-6);
        ArmorHudConfig.flickerSmooth = false;
        // Unsmoothed, it is a square wave: 1 for the first half of the period and 0 from 500 ms
        // on.
        assertEquals(1f, ArmorHudConfig.getFlickerFactor(21, 499));
        assertEquals(0f, ArmorHudConfig.getFlickerFactor(21, 500));
    }

    @Test
    void blendFlickerMixesTowardsTheFlickerColour() {
        ArmorHudConfig.flickerColor = 0x0000FF;
        assertEquals(0xFFFF0000, ArmorHudConfig.blendFlicker(0xFF0000, 0f));
        assertEquals(0xFF0000FF, ArmorHudConfig.blendFlicker(0xFF0000, 1f));
        // Halfway, each channel lies between FF and 00 at 80, and the alpha byte is set to FF.
        assertEquals(0xFF800080, ArmorHudConfig.blendFlicker(0xFF0000, 0.5f));
    }

    @Test
    void parsingClampsAndKeepsTheCurrentValueForBadOrMissingKeys() throws Exception {
        ArmorHudConfig.barHeight = 7;
        ArmorHudConfig.customX = 10;
        ArmorHudConfig.fillDir = ArmorHudConfig.FillDirection.LEFT_TO_RIGHT;
        ArmorHudConfig.showIcons = true;
        Files.writeString(CONFIG, """
                render_rate=99
                icon_scale=0
                bar_gap=-5000
                flicker_freq_low=50
                flicker_freq_high=0
                bar_width= 40
                bar_height=abc
                custom_x=1=2
                show_icons=yes
                position=custom
                fill_direction=SIDEWAYS
                border_color=#12ab34
                =5
                not a setting
                """);
        // Out-of-range numbers clamp (render_rate 99 to 60, bar_gap -5000 to -999,
        // flicker_freq_high 0 to 0.01) and padding spaces are trimmed. abc, 1=2 and SIDEWAYS keep
        // the old value, yes reads as false, enum names ignore case, and a '#' before a colour is
        // allowed. =5 and a line without '=' are skipped.
        ArmorHudConfig.load();
        assertEquals(60f, ArmorHudConfig.renderRate);
        assertEquals(0.1f, ArmorHudConfig.iconScale);
        assertEquals(-999, ArmorHudConfig.barGap);
        assertEquals(10f, ArmorHudConfig.flickerFreqLow);
        assertEquals(0.01f, ArmorHudConfig.flickerFreqHigh);
        assertEquals(40, ArmorHudConfig.barWidth);
        assertEquals(7, ArmorHudConfig.barHeight);
        assertEquals(10, ArmorHudConfig.customX);
        assertFalse(ArmorHudConfig.showIcons);
        assertEquals(ArmorHudConfig.BarPosition.CUSTOM, ArmorHudConfig.position);
        assertEquals(ArmorHudConfig.FillDirection.LEFT_TO_RIGHT, ArmorHudConfig.fillDir);
        assertEquals(0x12AB34, ArmorHudConfig.borderColor);
        assertEquals(11, ArmorHudConfig.colorRanges.size(), "no color_range line: the list stays");
    }

    @Test
    void colourRangeLinesReplaceTheScaleAndBadOnesAreSkipped() throws Exception {
        // Spaces and a missing '#' are accepted. The negative bound, the missing colour and the
        // bad hex are skipped, so the two good lines replace all eleven defaults.
        Files.writeString(CONFIG, """
                color_range=0-49:#FF0000
                color_range= 50 - 100 : 00FF00
                color_range=-5-10:#0000FF
                color_range=10-20
                color_range=1-2:#zz
                """);
        ArmorHudConfig.load();
        assertEquals(2, ArmorHudConfig.colorRanges.size());
        assertEquals(0xFFFF0000, ArmorHudConfig.getBarColor(30));
        assertEquals(0xFF00FF00, ArmorHudConfig.getBarColor(60));
        // With only a bad range line, the two ranges from the load above remain, not the defaults.
        Files.writeString(CONFIG, "color_range=-5-10:#0000FF\n");
        ArmorHudConfig.load();
        assertEquals(2, ArmorHudConfig.colorRanges.size(), "no valid range: the list stays");
    }

    @Test
    void saveWritesWhatLoadReadsBack() {
        ArmorHudConfig.borderColor = 0x12AB34;
        ArmorHudConfig.textScale = 1.25f;
        ArmorHudConfig.gradientDir = ArmorHudConfig.GradientDirection.LINES;
        ArmorHudConfig.colorRanges.clear();
        ArmorHudConfig.colorRanges.add(new ColorRange(0, 100, 0x0000FF));
        ArmorHudConfig.colorRanges.add(new ColorRange(0, 50, 0xFF0000));
        ArmorHudConfig.save();
        ArmorHudConfig.borderColor = 0;
        ArmorHudConfig.textScale = 0.8f;
        ArmorHudConfig.gradientDir = ArmorHudConfig.GradientDirection.LEFT_TO_RIGHT;
        ArmorHudConfig.resetColorRanges();
        ArmorHudConfig.load();
        assertEquals(0x12AB34, ArmorHudConfig.borderColor);
        assertEquals(1.25f, ArmorHudConfig.textScale);
        assertEquals(ArmorHudConfig.GradientDirection.LINES, ArmorHudConfig.gradientDir);
        // 20 is in both ranges and the blue range was added first, so blue here shows that save
        // wrote the ranges in list order.
        assertEquals(0xFF0000FF, ArmorHudConfig.getBarColor(20), "list order kept");
    }

    @Test
    void presetNamesMapToSafeFileNamesAndAMissingPresetLoadsNothing() {
        ArmorHudConfig.barWidth = 42;
        // The space and the '!' become underscores, and that sanitised name is both the file name
        // and activePreset.
        ArmorHudConfig.savePreset("My preset!");
        assertTrue(Files.exists(ArmorHudConfig.PRESETS_DIR.resolve("My_preset_.toml")));
        ArmorHudConfig.barWidth = 65;
        assertTrue(ArmorHudConfig.loadPreset("My preset!"));
        assertEquals(42, ArmorHudConfig.barWidth);
        assertEquals("My_preset_", ArmorHudConfig.activePreset);
        // A missing preset returns false and leaves activePreset and the settings as they were.
        assertFalse(ArmorHudConfig.loadPreset("Nothing here"));
        assertEquals("My_preset_", ArmorHudConfig.activePreset);
        assertEquals(42, ArmorHudConfig.barWidth);
    }

    @Test
    void presetListStartsWithCustomThenSortsUpperCaseFirst() throws Exception {
        for (String name : List.of("mini", "Vertical", "Default"))
            Files.writeString(ArmorHudConfig.PRESETS_DIR.resolve(name + ".toml"), "");
        Files.writeString(ArmorHudConfig.PRESETS_DIR.resolve("notes.txt"), "");
        // The non-.toml file is left out; custom comes first, then plain String order puts
        // upper-case initials before lower-case ones.
        assertEquals(List.of("custom", "Default", "Vertical", "mini"), ArmorHudConfig.listPresets());
    }
}
