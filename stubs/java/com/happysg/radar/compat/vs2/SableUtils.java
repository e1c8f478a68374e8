// Stands in for Create Radar's Sable helper: a block entity's position in the world, through the
// sublevel whose plot holds it.
package com.happysg.radar.compat.vs2;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class SableUtils {
    private SableUtils() {}

    public static BlockPos getWorldPos(BlockEntity blockEntity) {
        ServerSubLevelContainer container = blockEntity.getLevel() instanceof ServerLevel level ? ServerSubLevelContainer.getContainer(level) : null;
        if (container == null) {
            return blockEntity.getBlockPos();
        }
        return BlockPos.containing(container.toWorld(blockEntity.getBlockPos().getCenter()));
    }
}
