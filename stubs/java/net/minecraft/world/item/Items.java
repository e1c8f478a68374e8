// Stands in for Minecraft's item list, with the one item the mod names.
package net.minecraft.world.item;

public final class Items {
    public static final Item IRON_NUGGET = new Item();

    private Items() {}
}
