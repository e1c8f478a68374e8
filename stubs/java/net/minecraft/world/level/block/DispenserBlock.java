// Stands in for Minecraft's dispenser: its facing and the item behaviours it fires through.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.dispenser.DefaultDispenseItemBehavior;
import net.minecraft.core.dispenser.DispenseItemBehavior;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DispenserBlock extends Block {
    public static final Property<Direction> FACING = BlockStateProperties.FACING;
    public static final Map<Item, DispenseItemBehavior> DISPENSER_REGISTRY = new HashMap<>();

    public DispenserBlock() {
        super(VoxelShape.BLOCK);
    }

    public static void registerBehavior(Item item, DispenseItemBehavior behavior) {
        DISPENSER_REGISTRY.put(item, behavior);
    }

    /**
     * Fires one item of the stack from the dispenser at pos through the behaviour registered for
     * its item.
     */
    public ItemStack dispenseFrom(ServerLevel level, BlockPos pos, ItemStack stack) {
        DispenseItemBehavior behavior = DISPENSER_REGISTRY.getOrDefault(stack.getItem(), new DefaultDispenseItemBehavior());
        return behavior.dispense(new BlockSource(level, pos, level.getBlockState(pos)), stack);
    }
}
