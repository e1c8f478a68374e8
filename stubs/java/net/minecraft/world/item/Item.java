// Stands in for a Minecraft item type.
package net.minecraft.world.item;

public class Item {
}
