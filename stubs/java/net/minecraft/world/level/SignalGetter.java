// Stands in for Minecraft's redstone signal reads. No stand-in block gives off power, so the plain
// reads are 0; the mod's mixin raises them.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public interface SignalGetter extends BlockGetter {
    default int getSignal(BlockPos pos, Direction direction) {
        return 0;
    }

    default int getDirectSignal(BlockPos pos, Direction direction) {
        return 0;
    }
}
