// Stands in for Minecraft's unit value and its codec.
package net.minecraft.util;

import com.mojang.serialization.Codec;

public enum Unit {
    INSTANCE;

    public static final Codec<Unit> CODEC = new Codec<>() {
    };
}
