// A small world for the example and the tests: a stand-in server with one level and its Sable
// sublevels, with helpers to place the blocks the mod looks for.
package example;

import com.happysg.radar.block.arad.rwr.RadarWarningReceiverBlockEntity;
import com.happysg.radar.block.controller.networkcontroller.NetworkFiltererBlockEntity;
import com.happysg.radar.block.radar.track.RadarTrack;
import com.happysg.radar.item.GuidedFuzeItem;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaterniond;
import org.joml.Vector3d;

import rbasamoyai.createbigcannons.munitions.big_cannon.FuzedBlockEntity;
import rbasamoyai.createbigcannons.munitions.big_cannon.SimpleShellBlock;

/**
 * Positions named local are relative to a sublevel's plot, and storage turns them into the level
 * positions where the plot's blocks sit. Block entities for sublevel blocks are registered in the
 * level at those storage positions, while filterers and dispensers may go at any level position.
 */
public final class Scene {
    public static final SimpleShellBlock<Object> SHELL = new SimpleShellBlock<>();
    public static final Block RECEIVER = new Block(VoxelShape.BLOCK);

    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level = new ServerLevel(server, ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));
    public final ServerSubLevelContainer container = new ServerSubLevelContainer(level);

    /**
     * A sublevel with one stone block at its origin, at the given world position and velocity.
     */
    public ServerSubLevel subLevel(Vec3 position, Vec3 velocity) {
        // The sublevel has identity rotation and a mass of 1000 with its centre at (0.5, 0.5,
        // 0.5), the middle of the stone block placed next at the local origin.
        ServerSubLevel subLevel = container.createSubLevel(new Pose3d(new Vector3d(position.x, position.y, position.z), new Quaterniond()),
                new MassData(1000.0D, new Vector3d(0.5D, 0.5D, 0.5D)));
        place(subLevel, new BlockPos(0, 0, 0), Blocks.STONE.defaultBlockState());
        // Velocity is set on the sublevel's physics handle, the same handle the tests later read
        // angular velocity from.
        handle(subLevel).setLinearVelocity(new Vector3d(velocity.x, velocity.y, velocity.z));
        return subLevel;
    }

    public RigidBodyHandle handle(ServerSubLevel subLevel) {
        return container.getPhysicsSystem().getPhysicsHandle(subLevel);
    }

    /**
     * Adds the plot's centre block to the local offset, so local (0, 0, 1) lands one block south
     * of the centre in storage.
     */
    public BlockPos storage(ServerSubLevel subLevel, BlockPos local) {
        return local.offset(subLevel.getPlot().getCenterBlock());
    }

    public void place(ServerSubLevel subLevel, BlockPos local, BlockState state) {
        subLevel.getPlot().getEmbeddedLevelAccessor().setBlock(local, state, 3, 512);
    }

    /**
     * A shell with a guided fuze facing the given way; a null monitor position leaves the fuze
     * unlinked.
     */
    public void shell(ServerSubLevel subLevel, BlockPos local, Direction facing, BlockPos monitorPos) {
        // The fuze's link is a custom-data tag, monitorPos, holding the monitor's x, y and z. The
        // block state goes into the plot before the fuzed block entity is registered in the level
        // at the matching storage position.
        BlockState state = SHELL.defaultBlockState().setValue(SimpleShellBlock.FACING, facing);
        ItemStack fuze = new ItemStack(new GuidedFuzeItem(), 1);
        if (monitorPos != null) {
            CompoundTag tag = new CompoundTag();
            tag.putIntArray("monitorPos", new int[] {monitorPos.getX(), monitorPos.getY(), monitorPos.getZ()});
            fuze.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        place(subLevel, local, state);
        level.setBlockEntity(new FuzedBlockEntity(storage(subLevel, local), state, fuze));
    }

    /**
     * The filterer sits directly in the level on a stone block, and its chosen track is written
     * straight into activeTrackCache. Passing null gives a filterer with no track, which is how
     * the tests clear a track by calling this again at the same position.
     */
    public NetworkFiltererBlockEntity filterer(BlockPos worldPos, RadarTrack track) {
        level.setBlock(worldPos, Blocks.STONE.defaultBlockState(), 3);
        NetworkFiltererBlockEntity filterer = new NetworkFiltererBlockEntity(worldPos, Blocks.STONE.defaultBlockState());
        filterer.activeTrackCache = track;
        level.setBlockEntity(filterer);
        return filterer;
    }

    public void receiver(ServerSubLevel subLevel, BlockPos local) {
        place(subLevel, local, RECEIVER.defaultBlockState());
        // With the receiver at local (0, 1, 0) on a target at (0, 0, 100), lock warnings are heard
        // at (0, 1, 100).
        level.setBlockEntity(new RadarWarningReceiverBlockEntity(storage(subLevel, local), RECEIVER.defaultBlockState()));
    }

    /**
     * Places a dispenser and fires one item of the stack from it, as the dispenser block does.
     */
    public void dispense(BlockPos storagePos, Direction facing, ItemStack stack) {
        // The storage position may lie in a sublevel's plot or out in the open level. The
        // dispenser gets a plain block entity, and dispenseFrom takes one item from the given
        // stack, so a stack of 2 is left at 1.
        BlockState state = Blocks.DISPENSER.defaultBlockState().setValue(DispenserBlock.FACING, facing);
        level.setBlock(storagePos, state, 3);
        level.setBlockEntity(new BlockEntity(storagePos, state));
        Blocks.DISPENSER.dispenseFrom(level, storagePos, stack);
    }

    /**
     * Each step is one full server tick, so game time advances by the count given.
     */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
        }
    }
}
