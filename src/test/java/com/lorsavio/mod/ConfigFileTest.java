package com.lorsavio.mod;

import static com.lorsavio.mod.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.minecraft.world.entity.EquipmentSlot;

/** A start over a config file that an earlier run left, edited by hand while the game runs. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigFileTest {

    @BeforeAll
    static void startGame() throws Exception {
        start("""
                # left by an earlier run, edited by hand
                bar_width=30
                bar_height=abc
                gradient_darkness=0
                text_format=NONE
                not a setting
                color_range=0-100:#00FF00
                color_range=bad
                """);
        equip(EquipmentSlot.CHEST, 528, 0);
    }

    @Test
    @Order(1)
    void savedSettingsComeBackAtTheNextStart() {
        assertEquals(30, ArmorHudConfig.barWidth);
        assertEquals(7, ArmorHudConfig.barHeight, "unparsable: kept");
        assertEquals(3, ArmorHudConfig.cornerRadius, "missing: kept, not taken from the Default preset");
        int[] bar = run(frame(), 0x00FF00, false);
        assertEquals(26 * 1.3, bar[0], 2, "the 26-unit interior in the file's single colour range");
    }

    @Test
    @Order(2)
    void editingTheFileReachesTheHudWithoutRestart() throws Exception {
        Files.writeString(CONFIG, "bar_width=60\ncolor_range=0-100:#0000FF\n");
        int[] bar = {0};
        for (int i = 0; i < 100 && bar[0] == 0; i++) {
            Thread.sleep(50);
            bar = run(frame(), 0x0000FF, false);
        }
        assertEquals(56 * 1.3, bar[0], 2);

        // The watcher hands the reload to the game's thread: it lands whole at the next frame,
        // never while a frame reads the settings and colour ranges.
        Files.writeString(CONFIG, "bar_width=40\ncolor_range=0-100:#FF00FF\n");
        Thread.sleep(500);
        assertEquals(60, ArmorHudConfig.barWidth, "not applied behind the game's back");
        assertEquals(36 * 1.3, run(frame(), 0xFF00FF, false)[0], 2);
    }
}
