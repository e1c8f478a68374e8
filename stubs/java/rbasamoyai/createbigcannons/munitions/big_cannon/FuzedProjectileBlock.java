// Stands in for Create Big Cannons' fuzed projectile block: a facing shell that can be set off where
// it stands. The explosion itself is only recorded on the level.
package rbasamoyai.createbigcannons.munitions.big_cannon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FuzedProjectileBlock<T extends FuzedBlockEntity, E> extends Block {
    public static final Property<Direction> FACING = BlockStateProperties.FACING;

    public FuzedProjectileBlock() {
        super(VoxelShape.BLOCK);
    }

    public void detonateProjectileOnTheSpot(Level level, BlockPos pos, BlockState state, Direction direction) {
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        level.explode(pos.getCenter());
    }
}
