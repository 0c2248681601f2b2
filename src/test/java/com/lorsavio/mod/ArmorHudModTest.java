/*
 * Starts the mod with no config file, then checks what that first start writes and registers. It
 * also presses the two bound keys through the test game's key handling and reads their effects
 * from drawn frames, the config file and the open screen.
 */
package com.lorsavio.mod;

import static com.lorsavio.mod.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;

/** The start, and the two key bindings pressed as the game hands them on. */
class ArmorHudModTest {

    @BeforeAll
    static void startGame() throws Exception {
        start(null);
        equip(EquipmentSlot.CHEST, 528, 0);
    }

    @AfterEach
    void closeScreen() { MC.setScreen(null); }

    @Test
    void firstStartWritesTheDefaultConfigAndPresetsAndRegistersTheKeys() throws Exception {
        String config = Files.readString(CONFIG);
        // Spot checks of defaults in the written config, including one colour-range line.
        assertTrue(config.contains("corner_radius=2\n") && config.contains("fill_direction=LEFT_TO_RIGHT\n")
                && config.contains("flicker_threshold=20\n") && config.contains("color_range=95-100:#4A90E2\n"), config);
        try (Stream<Path> files = Files.list(ArmorHudConfig.PRESETS_DIR)) {
            // The ten preset files written at first start, sorted by name.
            assertEquals(List.of("Black_and_white.toml", "Default.toml", "I_lines.toml", "One_color.toml", "Pinky.toml",
                    "Rainbow.toml", "Simple1.toml", "Simple2.toml", "Vertical.toml", "mini.toml"),
                    files.map(p -> p.getFileName().toString()).sorted().toList());
        }
        // Both keys are registered, with the open-config key first.
        assertEquals(List.of(ArmorHudMod.openConfigKey, ArmorHudMod.toggleBarsKey), MC.options.keyMappings);
        String lang;
        try (InputStream in = getClass().getResourceAsStream("/assets/armorhuddurability/lang/en_us.json")) {
            lang = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Each key's name and category must have an entry in the English language file.
        for (KeyMapping key : MC.options.keyMappings)
            assertTrue(lang.contains('"' + key.getName() + '"') && lang.contains('"' + key.getCategory() + '"'));
    }

    @Test
    void backspaceTogglesTheBarsAndSavesAtOnce() throws Exception {
        // A third value of -1 from drawnBox means nothing was drawn.
        assertTrue(drawnBox(frame())[2] >= 0);
        // Each press flips bars_enabled and writes the file at once, without going through Save.
        press(GLFW.GLFW_KEY_BACKSPACE);
        assertEquals(-1, drawnBox(frame())[2], "bars hidden");
        assertTrue(Files.readString(CONFIG).contains("bars_enabled=false\n"));
        press(GLFW.GLFW_KEY_BACKSPACE);
        assertTrue(drawnBox(frame())[2] >= 0, "bars back");
        assertTrue(Files.readString(CONFIG).contains("bars_enabled=true\n"));
    }

    @Test
    void downOpensTheSettingsOnlyWhenNoScreenIsOpen() {
        Screen other = new Screen(Component.literal("Other")) {};
        MC.setScreen(other);
        // Under another screen, Down must leave that screen open.
        press(GLFW.GLFW_KEY_DOWN);
        assertSame(other, MC.screen);
        MC.setScreen(null);
        press(GLFW.GLFW_KEY_A);
        assertNull(MC.screen, "the press made under the other screen was used up");
        press(GLFW.GLFW_KEY_DOWN);
        assertInstanceOf(ArmorHudConfigScreen.class, MC.screen);
    }
}
