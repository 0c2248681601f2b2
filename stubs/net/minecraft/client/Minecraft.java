// Stand-in for the game client: holds the window, the open screen, the player and the options,
// and runs the tasks handed to its thread when the game loop asks.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;

public class Minecraft {
    private static final Minecraft instance = new Minecraft();

    public final Options options = new Options();
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    /** Null until a world is joined. */
    public LocalPlayer player;
    /** The open screen, or null. */
    public Screen screen;
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static Minecraft getInstance() { return instance; }

    public Window getWindow() { return window; }

    public TextureManager getTextureManager() { return textureManager; }

    /** Queues a task from any thread, to run on the game's thread before its next frame. */
    public void execute(Runnable task) { tasks.add(task); }

    /** The game loop's part: runs the queued tasks. */
    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** Opens a screen at the GUI-scaled window size; null closes the open one. */
    public void setScreen(Screen newScreen) {
        screen = newScreen;
        if (newScreen != null) newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }
}
