// Stands in for Create Big Cannons' fuzed shell block entity, which holds the fuze item.
package rbasamoyai.createbigcannons.munitions.big_cannon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class FuzedBlockEntity extends BlockEntity {
    private final ItemStack fuze;

    public FuzedBlockEntity(BlockPos pos, BlockState state, ItemStack fuze) {
        super(pos, state);
        this.fuze = fuze;
    }

    public ItemStack getFuze() {
        return fuze;
    }
}
