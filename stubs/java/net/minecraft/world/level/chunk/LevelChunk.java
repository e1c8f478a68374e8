// Stands in for a Minecraft chunk: a 16 by 16 column view of its level.
package net.minecraft.world.level.chunk;

import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final Level level;
    private final int chunkX;
    private final int chunkZ;

    public LevelChunk(Level level, int chunkX, int chunkZ) {
        this.level = level;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    public Set<BlockPos> getBlockEntitiesPos() {
        return level.blockEntityPositions().stream()
                .filter(pos -> pos.getX() >> 4 == chunkX && pos.getZ() >> 4 == chunkZ)
                .collect(Collectors.toSet());
    }

    /**
     * Looks up the whole level, so positions outside this chunk still resolve; Minecraft's chunk
     * reads only its own block entities.
     */
    public BlockEntity getBlockEntity(BlockPos pos) {
        return level.getBlockEntity(pos);
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }
}
