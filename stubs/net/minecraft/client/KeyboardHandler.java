// Stand-in for the game's keyboard handler: hands a key to the open screen, or else clicks the
// key mappings on that key and posts InputEvent.Key.
package net.minecraft.client;

import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public class KeyboardHandler {

    public void keyPress(int key) {
        Minecraft mc = Minecraft.getInstance();
        // A key the open screen takes, such as Backspace in a focused text box, goes no further.
        if (mc.screen != null && mc.screen.keyPressed(key, 0, 0)) return;
        KeyMapping.click(key);
        NeoForge.EVENT_BUS.post(new InputEvent.Key());
    }

    public void charTyped(char c) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null) mc.screen.charTyped(c, 0);
    }
}
