// Stands in for a Minecraft block type: its shape and its default state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    private final VoxelShape shape;
    private final BlockState defaultState = new BlockState(this);

    public Block(VoxelShape shape) {
        this.shape = shape;
    }

    public VoxelShape getShape() {
        return shape;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }
}
