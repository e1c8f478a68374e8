// Stands in for a Minecraft data component type, a typed key on an item stack.
package net.minecraft.core.component;

public final class DataComponentType<T> {
}
