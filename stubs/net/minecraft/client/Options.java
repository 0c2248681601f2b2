// Stand-in for the game's Options: the key bindings and the hidden-GUI toggle (F1).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class Options {
    public boolean hideGui;
    public final List<KeyMapping> keyMappings = new ArrayList<>();
}
