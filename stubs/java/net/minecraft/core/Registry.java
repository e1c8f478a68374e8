// Stands in for a Minecraft registry: ids to entries and back.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<T, ResourceLocation> keys = new HashMap<>();

    public T register(ResourceLocation id, T entry) {
        keys.put(entry, id);
        return entry;
    }

    public ResourceLocation getKey(T entry) {
        return keys.get(entry);
    }
}
