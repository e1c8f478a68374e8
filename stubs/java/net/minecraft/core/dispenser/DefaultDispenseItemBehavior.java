// Stands in for the dispenser's default: one item of the stack drops in front of it.
package net.minecraft.core.dispenser;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.phys.Vec3;

public class DefaultDispenseItemBehavior implements DispenseItemBehavior {
    @Override
    public ItemStack dispense(BlockSource source, ItemStack stack) {
        Direction facing = source.state().getValue(DispenserBlock.FACING);
        Vec3 front = source.pos().getCenter().add(new Vec3(facing.getStepX(), facing.getStepY(), facing.getStepZ()).scale(0.7D));
        source.level().addFreshEntity(new ItemEntity(source.level(), front.x, front.y, front.z, stack.split(1)));
        return stack;
    }
}
