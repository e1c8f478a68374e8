// Stands in for Sable's plot-local view of the level: it reads and writes the server level at the
// plot's centre + the local position.
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class EmbeddedPlotLevelAccessor implements BlockGetter {
    private final ServerLevel level;
    private final BlockPos centerBlock;

    public EmbeddedPlotLevelAccessor(ServerLevel level, BlockPos centerBlock) {
        this.level = level;
        this.centerBlock = centerBlock;
    }

    @Override
    public BlockState getBlockState(BlockPos localPos) {
        return level.getBlockState(localPos.offset(centerBlock));
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos localPos) {
        return level.getBlockEntity(localPos.offset(centerBlock));
    }

    public boolean setBlock(BlockPos localPos, BlockState state, int flags, int recursionLeft) {
        return level.setBlock(localPos.offset(centerBlock), state, flags);
    }
}
