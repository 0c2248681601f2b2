// Stand-in for the game's ItemStack: an item with its wear. An item with a max damage of 0 can't
// be damaged.
package net.minecraft.world.item;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("air", 0);

    private final String item;
    private final int maxDamage;
    private int damage;

    public ItemStack(String item, int maxDamage) {
        this.item = item;
        this.maxDamage = maxDamage;
    }

    public boolean isEmpty() { return item.equals("air"); }

    public boolean isDamageableItem() { return maxDamage > 0; }

    public int getMaxDamage() { return maxDamage; }

    public int getDamageValue() { return damage; }

    public void setDamageValue(int damage) { this.damage = Math.max(0, Math.min(damage, maxDamage)); }

    public ItemStack copy() {
        ItemStack c = new ItemStack(item, maxDamage);
        c.damage = damage;
        return c;
    }

    /** Same item with the same wear. */
    public static boolean matches(ItemStack a, ItemStack b) {
        return a.item.equals(b.item) && a.maxDamage == b.maxDamage && a.damage == b.damage;
    }
}
