// Stand-in for NeoForge's InputEvent: the game posts Key on NeoForge.EVENT_BUS after a key press.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class InputEvent extends Event {

    public static class Key extends InputEvent {
    }
}
