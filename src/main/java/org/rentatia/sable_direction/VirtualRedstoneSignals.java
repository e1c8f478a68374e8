/*
 * Tracks temporary full-strength redstone pulses keyed by level identity, position and face, each
 * with an expiry game time. add records a pulse, tick advances the shared clock and drops expired
 * pulses, and getSignal reports 15 for a live pulse. All state is static and shared, so clear must
 * be called to reset it between servers.
 */
package org.rentatia.sable_direction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class VirtualRedstoneSignals {
    private static final int FULL_POWER = 15;
    /**
     * The value is the game time at which the pulse stops; adding the same key again replaces the
     * earlier expiry.
     */
    private static final Map<PulseKey, Long> ACTIVE_PULSES = new HashMap<>();
    /**
     * Only tick updates this field, so getSignal judges expiry against the last ticked time rather
     * than the live clock.
     */
    private static long currentGameTime;

    private VirtualRedstoneSignals() {}

    /**
     * pos.immutable() keeps the key from changing if the caller later mutates a mutable position.
     */
    public static void add(Object levelLike, BlockPos pos, Direction direction, long expiresAtGameTime) {
        ACTIVE_PULSES.put(new PulseKey(System.identityHashCode(levelLike), pos.immutable(), direction),
                expiresAtGameTime);
    }

    public static int getSignal(Object levelLike, BlockPos pos, Direction direction) {
        Long expiresAt = ACTIVE_PULSES.get(new PulseKey(System.identityHashCode(levelLike), pos.immutable(), direction));
        // Example: with a pulse expiring at 105 and the last tick at 100, the call returns 15;
        // once tick(105) has run, the entry is gone and the call returns 0.
        if (expiresAt != null && expiresAt > currentGameTime) {
            return FULL_POWER;
        }

        return 0;
    }

    public static void tick(long gameTime) {
        currentGameTime = gameTime;
        Iterator<Map.Entry<PulseKey, Long>> iterator = ACTIVE_PULSES.entrySet().iterator();
        while (iterator.hasNext()) {
            // Uses <= to match the strict > in getSignal, so an entry is removed exactly when it
            // would stop reporting power.
            if (iterator.next().getValue() <= gameTime) {
                iterator.remove();
            }
        }
    }

    public static void clear() {
        ACTIVE_PULSES.clear();
        currentGameTime = 0L;
    }

    // Levels are told apart by identity hash so no reference to the level object is kept.
    private record PulseKey(int levelIdentity, BlockPos pos, Direction direction) {}
}
