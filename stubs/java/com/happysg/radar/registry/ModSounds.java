// Stands in for Create Radar's sound registry, with the lock warning the mod plays.
package com.happysg.radar.registry;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class ModSounds {
    private static final SoundEvent RWR_LOCK_SOUND = new SoundEvent(ResourceLocation.fromNamespaceAndPath("create_radar", "rwr_lock"));
    public static final Supplier<SoundEvent> RWR_LOCK = () -> RWR_LOCK_SOUND;

    private ModSounds() {}
}
