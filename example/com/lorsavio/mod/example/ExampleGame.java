package com.lorsavio.mod.example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import com.lorsavio.mod.ArmorHudMod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

/**
 * Does the game's part, run in the game directory run/: starts the mod, equips four armor pieces
 * of different wear, draws the HUD, then opens the settings with the Down key.
 */
public final class ExampleGame {

    /** Constructs the mod on its mod bus and posts the two setup events, as the game does. */
    public static void start() {
        IEventBus modBus = BusBuilder.builder().build();
        new ArmorHudMod(modBus);
        modBus.post(new RegisterKeyMappingsEvent(Minecraft.getInstance().options));
        modBus.post(new FMLClientSetupEvent());
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Started " + ArmorHudMod.MOD_ID + "; config in " + Path.of("config").toAbsolutePath());

        Minecraft mc = Minecraft.getInstance();
        mc.player = new LocalPlayer();
        equip(mc.player, EquipmentSlot.HEAD, "diamond_helmet", 363, 0);
        equip(mc.player, EquipmentSlot.CHEST, "diamond_chestplate", 528, 30);
        equip(mc.player, EquipmentSlot.LEGS, "iron_leggings", 225, 60);
        equip(mc.player, EquipmentSlot.FEET, "iron_boots", 195, 90);
        System.out.println("Equipped helmet, chestplate, leggings and boots worn 0, 30, 60 and 90 %");

        NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(VanillaGuiLayers.HOTBAR, new GuiGraphics(mc)));
        save(mc, "hud.png");

        mc.keyboardHandler.keyPress(GLFW.GLFW_KEY_DOWN);
        System.out.println("Pressed Down: open screen is " + mc.screen.getClass().getSimpleName());
        GuiGraphics g = new GuiGraphics(mc);
        NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(VanillaGuiLayers.HOTBAR, g));
        mc.screen.render(g, 0, 0, 0f);
        save(mc, "config.png");
    }

    /** Wears a piece with this much of its durability used up. */
    public static void equip(LocalPlayer player, EquipmentSlot slot, String item, int maxDamage, int wornPercent) {
        ItemStack stack = new ItemStack(item, maxDamage);
        stack.setDamageValue(maxDamage * wornPercent / 100);
        player.setItemSlot(slot, stack);
    }

    private static void save(Minecraft mc, String name) throws IOException {
        Path file = Path.of("screenshots", name);
        Files.createDirectories(file.getParent());
        ImageIO.write(mc.getWindow().getImage(), "png", file.toFile());
        System.out.println("Saved " + file.toAbsolutePath());
    }
}
