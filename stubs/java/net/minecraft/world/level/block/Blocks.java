// Stands in for Minecraft's block list, with the few blocks a scene needs.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    public static final Block AIR = new Block(VoxelShape.EMPTY);
    public static final Block STONE = new Block(VoxelShape.BLOCK);
    public static final DispenserBlock DISPENSER = new DispenserBlock();

    private Blocks() {}
}
