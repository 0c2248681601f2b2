/*
 * Drives ArmorHudConfigScreen through its mouse and key handlers at fixed GUI coordinates, then
 * checks the static config, the written config file and the drawn HUD. Row centres are computed
 * from the row heights and a scroll offset tracked here, so any scrolling must go through wheel to
 * keep clicks on target. Each test opens the screen with Down on a started game whose chest slot
 * holds an unworn piece.
 */
package com.lorsavio.mod;

import static com.lorsavio.mod.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * The settings opened with Down in a 640×360 GUI: the panel's content area runs from y 34 to
 * 308, widgets sit at x 345 to 465, and Save and Cancel at y 326 to 346.
 */
class ArmorHudConfigScreenTest {
    /**
     * Rows drawn as section headers are 16 units tall; every other row is 22.
     */
    static final Set<Integer> HEADER_ROWS = Set.of(0, 6, 9, 21, 29, 32);
    static final int LAYOUT = 2, PRESET = 4, SAVE_PRESET = 5, BAR_HEIGHT = 10, BAR_WIDTH = 11, BORDER = 12, OUTLINE_SYNC = 39;
    /**
     * Mirrors the screen's scroll: 14 units per wheel notch, capped at 578.
     */
    private int scroll;

    @BeforeAll
    static void startGame() throws Exception {
        start(null);
        equip(EquipmentSlot.CHEST, 528, 0);
    }

    @BeforeEach
    void open() {
        scroll = 0;
        press(GLFW.GLFW_KEY_DOWN);
        assertInstanceOf(ArmorHudConfigScreen.class, MC.screen);
    }

    /** Lets the watcher queue its reload of a save, for the next frame, before the next test changes the settings. */
    @AfterEach
    void close() throws InterruptedException {
        MC.setScreen(null);
        Thread.sleep(300);
    }

    @Test
    void saveAppliesTypedAndCycledValuesWithinBounds() throws Exception {
        MC.setScreen(null);
        int widthBefore = hudWidth();
        float border = ArmorHudConfig.borderSize;
        // The layout one click on the layout row should cycle to, wrapping after the fourth.
        ArmorHudConfig.HudLayout next = ArmorHudConfig.HudLayout.values()[(ArmorHudConfig.hudLayout.ordinal() + 1) % 4];
        open();
        setBox(BAR_WIDTH, "30");
        // Height 1 is expected to be saved as 2, and the emptied border box as the old border
        // size.
        setBox(BAR_HEIGHT, "1");
        setBox(BORDER, "");
        clickRow(LAYOUT);
        // On the button row, x 284 is Save and x 356 is Cancel.
        click(284, 336);
        assertNull(MC.screen);
        assertEquals("custom", ArmorHudConfig.activePreset);
        String config = Files.readString(CONFIG);
        assertTrue(config.contains("bar_width=30\n") && config.contains("bar_height=2\n")
                && config.contains("border_size=" + border + "\n") && config.contains("hud_layout=" + next + "\n"), config);
        // The width check is made only when the new layout is one of the first two in declaration
        // order.
        if (next.ordinal() < 2) assertEquals(widthBefore - 45, hudWidth(), 3, "bars 35 units narrower");
    }

    @Test
    void cancelClosesWithNothingChanged() throws Exception {
        String config = Files.readString(CONFIG);
        int width = ArmorHudConfig.barWidth;
        setBox(BAR_WIDTH, "99");
        click(356, 336);
        assertNull(MC.screen);
        assertEquals(width, ArmorHudConfig.barWidth);
        assertEquals(config, Files.readString(CONFIG));
    }

    @Test
    void wheelScrollsTheRowsAndWidgetsScrolledOutTakeNoClicks() throws Exception {
        String before = Files.readString(CONFIG);
        // 18 notches give a scroll of 252, moving the bar width row's centre from 273 to 21, which
        // is above the content top at 34.
        wheel(18);
        click(405, 21);              // the bar width box now lies behind the title
        type("9");
        // 40 more notches would reach 812, so the scroll stops at 578, where the outline-sync
        // row's centre is at 293.
        wheel(40);                   // to the bottom
        clickRow(OUTLINE_SYNC);
        click(284, 336);
        String after = Files.readString(CONFIG);
        // Every other widget showed its current value, so Save wrote the same file but this line.
        String line = "text_outline_sync_bar_color=";
        boolean was = before.contains(line + "true");
        assertEquals(before.replace(line + was, line + !was), after);
    }

    @Test
    void presetArrowsStepThroughTheListAndApplyEach() throws Exception {
        MC.setScreen(null);
        assertTrue(ArmorHudConfig.loadPreset("Default"));
        open();
        // Listed: custom, Black_and_white, Default, I_lines, …, Vertical, mini
        for (int i = 0; i < 4; i++) click(354, rowCentre(PRESET));
        assertEquals("Vertical", ArmorHudConfig.activePreset);
        assertTrue(Files.readString(CONFIG).contains("hud_layout=VERTICAL_ICONS_BOTTOM\n"));
        // The right arrow at x 456 steps forward, wrapping from mini to custom.
        click(456, rowCentre(PRESET));
        assertEquals("mini", ArmorHudConfig.activePreset);
        click(456, rowCentre(PRESET));
        assertEquals("custom", ArmorHudConfig.activePreset);
        assertEquals(ArmorHudConfig.HudLayout.HORIZONTAL_ICONS_LEFT, ArmorHudConfig.hudLayout, "custom keeps mini's values");
        // Two steps back, from custom to mini to Vertical, bring the vertical layout back.
        click(354, rowCentre(PRESET));
        click(354, rowCentre(PRESET));
        MC.setScreen(null);
        int[] box = drawnBox(frame());
        assertTrue(box[3] - box[1] > box[2] - box[0], "the HUD is a row of columns again");
    }

    @Test
    void savePresetWritesTheNamedFileFromTheScreen() throws Exception {
        setBox(BAR_WIDTH, "44");
        setBox(SAVE_PRESET, "My set");
        click(442, rowCentre(SAVE_PRESET));
        Path preset = ArmorHudConfig.PRESETS_DIR.resolve("My_set.toml");
        assertTrue(Files.readString(preset).contains("bar_width=44\n"));
        assertEquals("My_set", ArmorHudConfig.activePreset);
        assertInstanceOf(ArmorHudConfigScreen.class, MC.screen);

        List<Path> presets = list();
        click(442, rowCentre(SAVE_PRESET));   // the box is empty again
        // An empty name writes no file and keeps activePreset.
        assertEquals(presets, list());
        assertEquals("My_set", ArmorHudConfig.activePreset);
    }

    private static List<Path> list() throws Exception {
        try (Stream<Path> files = Files.list(ArmorHudConfig.PRESETS_DIR)) { return files.sorted().toList(); }
    }

    private static int hudWidth() {
        int[] box = drawnBox(frame());
        return box[2] - box[0];
    }

    /**
     * Rows start 4 units into the content area, which begins at y 34. For example, LAYOUT (row 2)
     * passes a 16-unit header and a 22-unit row, so y is 42 and the centre is 34 + 42 + 11 = 87
     * with no scroll.
     */
    private int rowCentre(int row) {
        int y = 4;
        for (int i = 0; i < row; i++) y += HEADER_ROWS.contains(i) ? 16 : 22;
        return 34 + y - scroll + 11;
    }

    private void clickRow(int row) { click(405, rowCentre(row)); }

    private void setBox(int row, String text) {
        clickRow(row);
        // Ten backspaces clear up to ten characters before the new text is typed.
        for (int i = 0; i < 10; i++) press(GLFW.GLFW_KEY_BACKSPACE);
        type(text);
    }

    private void wheel(int notchesDown) {
        // A negative vertical amount scrolls down.
        for (int i = 0; i < notchesDown; i++) MC.screen.mouseScrolled(320, 180, 0, -1);
        scroll = Math.min(scroll + 14 * notchesDown, 578);
    }

    private static void click(double x, double y) { MC.screen.mouseClicked(x, y, 0); }
}
