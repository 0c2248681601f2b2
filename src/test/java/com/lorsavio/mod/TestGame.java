package com.lorsavio.mod;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.IntPredicate;
import java.util.stream.Stream;

import com.lorsavio.mod.example.ExampleGame;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The game's part for the tests: the mod starts once per test JVM in the game directory
 * target/game, then the tests press keys, equip armor and draw frames into the window.
 */
final class TestGame {
    static final Minecraft MC = Minecraft.getInstance();
    static final Path CONFIG = Path.of("config", "armorhuddurability.toml");

    private TestGame() {}

    /** Starts the mod with no config left by an earlier test class, or with this config text. */
    static void start(String configText) throws IOException {
        deleteConfig();
        if (configText != null) {
            Files.createDirectories(CONFIG.getParent());
            Files.writeString(CONFIG, configText);
        }
        ExampleGame.start();
        MC.player = new LocalPlayer();
    }

    static void deleteConfig() throws IOException {
        if (!Files.exists(CONFIG.getParent())) return;
        try (Stream<Path> files = Files.walk(CONFIG.getParent())) {
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    static void equip(EquipmentSlot slot, int maxDamage, int wornPercent) {
        ExampleGame.equip(MC.player, slot, "armor", maxDamage, wornPercent);
    }

    static BufferedImage frame() { return frame(VanillaGuiLayers.HOTBAR); }

    /** One frame: the queued tasks, the layer's event, then the open screen, as the game runs them. */
    static BufferedImage frame(ResourceLocation layer) {
        MC.runAllTasks();
        GuiGraphics g = new GuiGraphics(MC);
        NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(layer, g));
        if (MC.screen != null) MC.screen.render(g, 0, 0, 0f);
        return MC.getWindow().getImage();
    }

    static void press(int key) { MC.keyboardHandler.keyPress(key); }

    static void type(String text) { for (char c : text.toCharArray()) MC.keyboardHandler.charTyped(c); }

    static int rgb(BufferedImage img, int x, int y) { return img.getRGB(x, y) & 0xFFFFFF; }

    /** The longest straight run of pixels of exactly this colour, as {length, x, y} of its start. */
    static int[] run(BufferedImage img, int color, boolean vertical) {
        int[] best = {0, -1, -1};
        int lines = vertical ? img.getWidth() : img.getHeight();
        int along = vertical ? img.getHeight() : img.getWidth();
        for (int l = 0; l < lines; l++) {
            int len = 0;
            for (int a = 0; a <= along; a++) {
                if (a < along && rgb(img, vertical ? l : a, vertical ? a : l) == (color & 0xFFFFFF)) { len++; continue; }
                if (len > best[0]) best = vertical ? new int[] {len, l, a - len} : new int[] {len, a - len, l};
                len = 0;
            }
        }
        return best;
    }

    /** The box {minX, minY, maxX, maxY} around every pixel that is not the world behind the GUI. */
    static int[] drawnBox(BufferedImage img) {
        int world = rgb(img, 0, 0);
        return box(img, c -> c != world);
    }

    /** The box {minX, minY, maxX, maxY} around every pixel whose colour passes the test. */
    static int[] box(BufferedImage img, IntPredicate color) {
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                if (color.test(rgb(img, x, y))) {
                    box[0] = Math.min(box[0], x); box[1] = Math.min(box[1], y);
                    box[2] = Math.max(box[2], x); box[3] = Math.max(box[3], y);
                }
        return box;
    }

    static int count(BufferedImage img, int color) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) if (rgb(img, x, y) == (color & 0xFFFFFF)) n++;
        return n;
    }
}
