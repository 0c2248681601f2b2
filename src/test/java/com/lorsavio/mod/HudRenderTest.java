/*
 * Draws HUD frames on the hotbar layer with the settings changed in memory, then reads the result
 * back from pixels. Runs of a fill colour give each bar's length and place, drawnBox gives the
 * HUD's bounds, and colour counts show labels and borders. The player wears a head item with a max
 * damage of 0, an unworn chestplate, leggings worn 30% and no boots. GUI units show as two pixels
 * each, so custom x 100 lands at pixel 200.
 */
package com.lorsavio.mod;

import static com.lorsavio.mod.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** HUD frames drawn by the started mod into the stand-in window. */
class HudRenderTest {
    /**
     * Expected pixel colours: bars at full, 70% and 30% durability, and the placeholder drawn for
     * item icons.
     */
    static final int FULL = 0x4A90E2, SEVENTY = 0x40A040, THIRTY = 0xFF8000, PLACEHOLDER = 0x8B8B8B;

    @BeforeAll
    static void startGame() throws Exception { start(null); }

    /** Settings are set in memory only: no file is written, so the watcher reloads nothing. */
    @BeforeEach
    void plainBars() {
        // Fields not reset here, such as textScale and flickerColor, carry over between tests;
        // borderColor is put back by the test that changes it.
        ArmorHudConfig.hudLayout = ArmorHudConfig.HudLayout.HORIZONTAL_ICONS_LEFT;
        ArmorHudConfig.position = ArmorHudConfig.BarPosition.BOTTOM_LEFT;
        ArmorHudConfig.fillDir = ArmorHudConfig.FillDirection.LEFT_TO_RIGHT;
        ArmorHudConfig.gradientDir = ArmorHudConfig.GradientDirection.LEFT_TO_RIGHT;
        ArmorHudConfig.gradientDarkness = 0;
        ArmorHudConfig.allColorsMode = false;
        ArmorHudConfig.flickerThreshold = 0;
        ArmorHudConfig.textFormat = ArmorHudConfig.TextFormat.NONE;
        ArmorHudConfig.showIcons = true;
        ArmorHudConfig.borderSize = 2f;
        ArmorHudConfig.cornerRadius = 2;
        // A render rate of 0 lets each frame pick up item changes at once, in contrast to the rate
        // of 1 in renderRateThrottlesTheTickState.
        ArmorHudConfig.renderRate = 0f;
        MC.options.hideGui = false;
        MC.player.setItemSlot(EquipmentSlot.HEAD, new ItemStack("carved_pumpkin", 0));
        equip(EquipmentSlot.CHEST, 528, 0);
        equip(EquipmentSlot.LEGS, 495, 30);
        MC.player.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
    }

    @Test
    void horizontalRowsShowDurabilityInRangeColoursWithLabelsAndIcons() {
        BufferedImage img = frame();
        int[] chest = run(img, FULL, false), legs = run(img, SEVENTY, false);
        // Leggings worn 30% keep 70% durability, so their bar is about 0.70 of the chest bar's
        // length.
        assertEquals(0.70, (double) legs[0] / chest[0], 0.04, "fill follows durability");
        assertEquals(chest[1], legs[1], 1, "both fill from the left");
        assertTrue(chest[2] < legs[2], "chest row above legs row");
        int[] icons = placeholderBox(img);
        // The placeholder box ends left of the bars and starts more than 10 pixels above the chest
        // row, where only the head icon can be.
        assertTrue(icons[2] < chest[1] && icons[1] < chest[2] - 10, "head icon at the top, icons left of the bars");

        ArmorHudConfig.hudLayout = ArmorHudConfig.HudLayout.HORIZONTAL_ICONS_RIGHT;
        img = frame();
        // With icons on the right, the placeholder starts past the chest bar's end (start +
        // length).
        assertTrue(placeholderBox(img)[0] > run(img, FULL, false)[1] + run(img, FULL, false)[0], "icons right");

        // Outline and colour sync are off, so labels are drawn in pure white and can be counted.
        ArmorHudConfig.textOutline = false;
        ArmorHudConfig.textSyncBarColor = false;
        ArmorHudConfig.textScale = 2f;
        assertEquals(0, count(frame(), 0xFFFFFF), "no labels with NONE");
        ArmorHudConfig.textFormat = ArmorHudConfig.TextFormat.DURABILITY_MAX;
        int withChest = count(frame(), 0xFFFFFF);
        MC.player.setItemSlot(EquipmentSlot.CHEST, new ItemStack("elytra_like", 0));
        int dashes = count(frame(), 0xFFFFFF);
        assertTrue(dashes > 0 && dashes < withChest, "\"---\" is shorter than 528/528");
    }

    @Test
    void positionsAndFillDirections() {
        int[] box = drawnBox(frame());
        assertEquals(8, box[0], 2);
        int bottom = box[3];
        assertEquals(706, bottom, 6, "last row near the bottom padding");
        ArmorHudConfig.position = ArmorHudConfig.BarPosition.TOP_RIGHT;
        box = drawnBox(frame());
        // TOP_RIGHT ends 8 pixels from the 1280-pixel right edge and starts 8 pixels from the top.
        assertEquals(1272, box[2], 3);
        assertEquals(8, box[1], 3);
        ArmorHudConfig.position = ArmorHudConfig.BarPosition.BOTTOM_CENTER;
        box = drawnBox(frame());
        assertEquals(640, (box[0] + box[2]) / 2, 3);
        assertEquals(bottom - 66, box[3], 2, "33 units higher than the corners");
        ArmorHudConfig.position = ArmorHudConfig.BarPosition.CUSTOM;
        ArmorHudConfig.customX = 100;
        ArmorHudConfig.customY = 50;
        box = drawnBox(frame());
        // Custom 100 and 50 in GUI units land at pixels 200 and 100.
        assertEquals(200, box[0], 2);
        assertEquals(100, box[1], 3);

        ArmorHudConfig.fillDir = ArmorHudConfig.FillDirection.RIGHT_TO_LEFT;
        BufferedImage img = frame();
        int[] chest = run(img, FULL, false), legs = run(img, SEVENTY, false);
        assertTrue(legs[1] > chest[1] + 10, "partial fill starts further right");
        assertEquals(chest[1] + chest[0], legs[1] + legs[0], 1, "both end at the right");
    }

    @Test
    void borderAndCornerRadius() {
        ArmorHudConfig.showIcons = false;
        ArmorHudConfig.cornerRadius = 0;
        BufferedImage img = frame();
        int[] box = drawnBox(img);
        // With radius 0, the box's corner pixel is black, the border colour left at 0.
        assertEquals(0x000000, rgb(img, box[0], box[1]), "square corner in border colour");
        ArmorHudConfig.cornerRadius = 3;
        img = frame();
        box = drawnBox(img);
        assertEquals(rgb(img, 0, 0), rgb(img, box[0], box[1]), "rounded corner left out");
        ArmorHudConfig.borderColor = 0x123456;
        assertTrue(count(frame(), 0x123456) > 0);
        // A border size of 0 draws no border pixels at all.
        ArmorHudConfig.borderSize = 0f;
        assertEquals(0, count(frame(), 0x123456));
        // Restored here because plainBars does not reset borderColor.
        ArmorHudConfig.borderColor = 0;
    }

    @Test
    void gradientLinesAndAllColours() {
        int[] chest = run(frame(), FULL, false);
        int y = chest[2], left = chest[1] + 1, right = chest[1] + chest[0] - 2;
        ArmorHudConfig.gradientDarkness = 50;
        BufferedImage img = frame();
        // Darkness 50 darkens the start of the gradient: the left pixel's channel sum must be
        // under three quarters of the right pixel's.
        assertTrue(sum(rgb(img, left, y)) < sum(rgb(img, right, y)) * 3 / 4, "dark to full, left to right");
        ArmorHudConfig.gradientDir = ArmorHudConfig.GradientDirection.RIGHT_TO_LEFT;
        img = frame();
        assertTrue(sum(rgb(img, right, y)) < sum(rgb(img, left, y)) * 3 / 4, "full to dark");

        ArmorHudConfig.gradientDir = ArmorHudConfig.GradientDirection.LINES;
        img = frame();
        int changes = 0;
        for (int x = left; x < right; x++) if (rgb(img, x, y) != rgb(img, x + 1, y)) changes++;
        assertTrue(changes >= 20, "a stripe every third column: " + changes);

        ArmorHudConfig.gradientDir = ArmorHudConfig.GradientDirection.LEFT_TO_RIGHT;
        ArmorHudConfig.allColorsMode = true;
        img = frame();
        int l = rgb(img, left, y), r = rgb(img, right, y);
        // In allColorsMode the left, empty end is more red than blue and the right, full end more
        // blue than red.
        assertTrue((l >> 16) > (l & 0xFF) && (r & 0xFF) > (r >> 16), "red at the empty end, blue at the full end");
    }

    @Test
    void drawsOnTheHotbarLayerOnlyWithGuiAndPlayer() {
        assertTrue(drawnBox(frame())[2] >= 0);
        // Any other layer, such as chat, draws nothing, and neither does a hidden GUI or a missing
        // player.
        assertEquals(-1, drawnBox(frame(ResourceLocation.fromNamespaceAndPath("minecraft", "chat")))[2]);
        MC.options.hideGui = true;
        assertEquals(-1, drawnBox(frame())[2]);
        MC.options.hideGui = false;
        var player = MC.player;
        MC.player = null;
        assertEquals(-1, drawnBox(frame())[2]);
        MC.player = player;
    }

    @Test
    void renderRateThrottlesTheTickState() throws Exception {
        // A rate of 1 refreshes the drawn state about once a second, so healing the legs shows
        // only after waiting past that.
        ArmorHudConfig.renderRate = 1f;
        BufferedImage img = frame();
        int fullBefore = count(img, FULL), before = run(img, SEVENTY, false)[0];
        MC.player.getItemBySlot(EquipmentSlot.LEGS).setDamageValue(0);
        assertEquals(before, run(frame(), SEVENTY, false)[0], "not a tick frame yet");
        Thread.sleep(1100);
        img = frame();
        assertEquals(0, count(img, SEVENTY));
        assertEquals(2.0, count(img, FULL) / (double) fullBefore, 0.1, "legs now full too");
    }

    @Test
    void verticalColumnsFillFromTheBottom() {
        ArmorHudConfig.hudLayout = ArmorHudConfig.HudLayout.VERTICAL_ICONS_BOTTOM;
        BufferedImage img = frame();
        // The true argument measures columns instead of rows.
        int[] chest = run(img, FULL, true), legs = run(img, SEVENTY, true);
        assertEquals(0.70, (double) legs[0] / chest[0], 0.04);
        assertEquals(chest[2] + chest[0], legs[2] + legs[0], 1, "both end at the bottom");
        assertTrue(chest[1] < legs[1], "chest column left of legs column");
        // Icons lie below the chest column's bottom end (top + length).
        assertTrue(placeholderBox(img)[1] > chest[2] + chest[0], "icons below");
        ArmorHudConfig.hudLayout = ArmorHudConfig.HudLayout.VERTICAL_ICONS_TOP;
        img = frame();
        assertTrue(placeholderBox(img)[3] < run(img, FULL, true)[2], "icons above");
    }

    @Test
    void flickerMovesTowardsTheFlickerColourAndBack() throws Exception {
        // 70% wear leaves 30% durability, below the threshold of 50 set next, so the legs bar
        // flickers.
        equip(EquipmentSlot.LEGS, 495, 70);
        int[] legs = run(frame(), THIRTY, false);
        int x = legs[1] + legs[0] / 2, y = legs[2];
        ArmorHudConfig.flickerThreshold = 50;
        ArmorHudConfig.flickerColor = 0x0000FF;
        ArmorHudConfig.flickerSmooth = false;
        // Sampling 40 frames 25 ms apart covers about a second.
        Set<Integer> seen = sample(x, y);
        assertEquals(Set.of(THIRTY, 0x0000FF), seen, "on/off");
        ArmorHudConfig.flickerSmooth = true;
        seen = sample(x, y);
        assertTrue(seen.size() > 4 && seen.stream().anyMatch(c -> (c & 0xFF) > 200)
                && seen.stream().anyMatch(c -> (c >> 16) > 200), "smooth between both: " + seen.size());
        ArmorHudConfig.flickerThreshold = 0;
        // A threshold of 0 turns flicker off, leaving only the bar colour.
        assertEquals(Set.of(THIRTY), sample(x, y));
    }

    private static Set<Integer> sample(int x, int y) throws InterruptedException {
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 40; i++) {
            seen.add(rgb(frame(), x, y));
            Thread.sleep(25);
        }
        return seen;
    }

    /**
     * Sums the three channels of a 24-bit colour as a rough brightness.
     */
    private static int sum(int rgb) { return (rgb >> 16) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF); }

    private static int[] placeholderBox(BufferedImage img) { return box(img, c -> c == PLACEHOLDER); }
}
