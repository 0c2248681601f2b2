/*
 * Client-only NeoForge mod entry point that wires up an armor HUD with two hotkeys. The
 * constructor attaches two listeners to the mod event bus. One creates and registers the key
 * mappings. The other initializes the config and registers both the renderer and this instance on
 * the game event bus. From then on, key input either opens the config screen or flips the bars
 * setting and saves it.
 */
package com.lorsavio.mod;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;

/**
 * Dist.CLIENT restricts loading to the physical client.
 */
@Mod(value = ArmorHudMod.MOD_ID, dist = Dist.CLIENT)
public class ArmorHudMod {

    public static final String MOD_ID = "armorhuddurability";
    public static final Logger LOGGER = LogManager.getLogger(MOD_ID);

    // Key mappings
    public static KeyMapping openConfigKey;
    public static KeyMapping toggleBarsKey;

    public ArmorHudMod(IEventBus modEventBus) {
        modEventBus.addListener(this::clientSetup);
        modEventBus.addListener(this::registerKeys);
    }

    private void clientSetup(FMLClientSetupEvent event) {
        // Initialized before this instance joins the event bus, whose key handler reads and writes
        // barsEnabled.
        ArmorHudConfig.init();
        // Register the HUD renderer with the game's event bus
        NeoForge.EVENT_BUS.register(new ArmorHudRenderer());
        // Register key handler
        NeoForge.EVENT_BUS.register(this);
    }

    private void registerKeys(RegisterKeyMappingsEvent event) {
        // Defaults are the Down arrow and Backspace; both share one category.
        openConfigKey = new KeyMapping(
            "key.armorhuddurability.openconfig",
            GLFW.GLFW_KEY_DOWN,
            "key.categories.armorhuddurability"
        );
        toggleBarsKey = new KeyMapping(
            "key.armorhuddurability.togglebars",
            GLFW.GLFW_KEY_BACKSPACE,
            "key.categories.armorhuddurability"
        );
        event.register(openConfigKey);
        event.register(toggleBarsKey);
    }

    @SubscribeEvent
    public void onKeyInput(InputEvent.Key event) {
        Minecraft mc = Minecraft.getInstance();
        // consumeClick runs first, so a press is used up even when another screen is already open.
        if (openConfigKey.consumeClick() && mc.screen == null) {
            mc.setScreen(new ArmorHudConfigScreen());
        }
        if (toggleBarsKey.consumeClick()) {
            ArmorHudConfig.barsEnabled = !ArmorHudConfig.barsEnabled;
            ArmorHudConfig.save();
        }
    }
}
