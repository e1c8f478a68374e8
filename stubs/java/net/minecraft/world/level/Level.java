// Stands in for Minecraft's level: blocks, block entities and entities kept in maps, every chunk
// loaded, and the explosions that were set off.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements SignalGetter {
    public final List<Vec3> explosions = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final Map<UUID, Entity> entities = new HashMap<>();

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /**
     * Flags are ignored and this always returns true; Minecraft returns false for an unchanged
     * state or a position outside the build height.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (state.getBlock() == Blocks.AIR) {
            blocks.remove(pos);
            blockEntities.remove(pos);
        } else {
            blocks.put(pos.immutable(), state);
        }
        return true;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public Set<BlockPos> blockPositions() {
        return blocks.keySet();
    }

    public Set<BlockPos> blockEntityPositions() {
        return blockEntities.keySet();
    }

    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    /**
     * A fresh view per call; Minecraft returns its stored chunk.
     */
    public LevelChunk getChunkAt(BlockPos pos) {
        return new LevelChunk(this, pos.getX() >> 4, pos.getZ() >> 4);
    }

    public Entity getEntity(UUID id) {
        return entities.get(id);
    }

    public void explode(Vec3 position) {
        explosions.add(position);
    }
}
