// Stands in for Minecraft's named binary tag compound, holding int arrays by key.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public class CompoundTag {
    private final Map<String, int[]> intArrays = new HashMap<>();

    public boolean contains(String key) {
        return intArrays.containsKey(key);
    }

    public void putIntArray(String key, int[] value) {
        intArrays.put(key, value.clone());
    }

    public int[] getIntArray(String key) {
        return intArrays.getOrDefault(key, new int[0]).clone();
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        intArrays.forEach(copy::putIntArray);
        return copy;
    }
}
