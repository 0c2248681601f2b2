// Stand-in for the game's KeyMapping: a named key binding that counts its presses.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private final int key;
    private final String category;
    private int clickCount;

    public KeyMapping(String name, int key, String category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    /** A key press adds one click to each of the game's key bindings on that key. */
    public static void click(int key) {
        for (KeyMapping m : Minecraft.getInstance().options.keyMappings)
            if (m.key == key) m.clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public String getName() { return name; }

    public String getCategory() { return category; }
}
