/*
 * Checks decoys and detonation. Iron nuggets dispensed from a target sublevel appear as gust
 * particles, and once enough confusion percent adds up they make a locked shell lose guidance and
 * then detonate. Other cases cover contact detonation and the redstone pulse that comes before it.
 * Config fields are set directly in each test, and the config reload before every test undoes
 * them.
 */
package org.rentatia.sable_direction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class DetonationTest extends GameTestBase {
    /**
     * One block in front of a target's stone toward -z, the side that faces a shell flying in from
     * the origin.
     */
    private static final BlockPos FRONT = new BlockPos(0, 0, -1);

    private List<Vec3> decoys() {
        return scene.level.particles.stream()
                .filter(particles -> particles.type() == ParticleTypes.GUST)
                .map(ServerLevel.SentParticles::position)
                .toList();
    }

    /**
     * A target at z = 100 locked by a shell flying at it from the origin.
     */
    private ServerSubLevel lockedTarget() {
        // The track's id is the target's UUID while its position is zero, so a lock after the
        // single tick comes from the id alone.
        ServerSubLevel target = target(new Vec3(0, 0, 100));
        guided(Vec3.ZERO, new Vec3(0, 0, 10));
        track(target.getUniqueId().toString(), Vec3.ZERO);
        scene.tick(1);
        return target;
    }

    @Test
    void aNuggetDispensedFromASublevelIsDroppedAndCountsAsOneDecoy() {
        ServerSubLevel target = target(new Vec3(0, 0, 100));
        ItemStack nuggets = new ItemStack(Items.IRON_NUGGET, 2);
        scene.dispense(scene.storage(target, FRONT), Direction.NORTH, nuggets);

        assertEquals(1, nuggets.getCount());
        // The dispenser sits at world (0, 0, 99), with its centre at (0.5, 0.5, 99.5). Facing
        // north, it puts the decoy half a block further, at (0.5, 0.5, 98.5).
        assertEquals(List.of(new Vec3(0.5, 0.5, 98.5)).toString(), decoys().toString());

        scene.tick(2);
        scene.level.addFreshEntity(new ItemEntity(scene.level, 0.5, 0.5, 98.5, new ItemStack(Items.IRON_NUGGET, 1)));
        // (500, 0, 500) lies outside every sublevel plot, so this dispenser fires from the plain
        // level.
        scene.dispense(new BlockPos(500, 0, 500), Direction.NORTH, nuggets);
        assertEquals(2, decoys().size(), "the joining item counts on its own; a world dispenser does not");
    }

    @Test
    void decoysFromTheTargetMakeTheShellLoseGuidanceAndDetonateSixtyTicksLater() {
        // Two nuggets at 50 percent each make 100 percent. The second nugget fires after game time
        // 3, then 59 ticks to game time 63 pass with no explosion and no new warning, and the
        // detonation shows up by game time 65.
        Config.decoyConfusionPerNuggetPercent = 50;
        ServerSubLevel target = lockedTarget();
        scene.dispense(scene.storage(target, FRONT), Direction.NORTH, new ItemStack(Items.IRON_NUGGET, 1));
        scene.tick(2);
        scene.dispense(scene.storage(target, FRONT), Direction.NORTH, new ItemStack(Items.IRON_NUGGET, 1));
        scene.tick(1);
        int sounds = scene.level.sounds.size();
        scene.tick(59);
        assertTrue(scene.level.explosions.isEmpty());
        assertEquals(sounds, scene.level.sounds.size(), "no lock while jammed");
        scene.tick(2);
        // Index 1 is the guided sublevel, since lockedTarget creates the target first. The
        // explosion is recorded at the centre of the shell's storage position.
        assertEquals(List.of(scene.storage(scene.container.getAllSubLevels().get(1), SHELL).getCenter()).toString(),
                scene.level.explosions.toString());
    }

    @Test
    void withoutDetonationAfterLossTheShellStopsGuidingAndCoasts() {
        // One nugget at 100 percent causes the loss. With detonation after loss turned off, the
        // test checks that the shell neither steers nor explodes afterwards.
        Config.decoyConfusionPerNuggetPercent = 100;
        Config.detonateAfterGuidanceLoss = false;
        ServerSubLevel target = lockedTarget();
        ServerSubLevel guided = scene.container.getAllSubLevels().get(1);
        scene.dispense(scene.storage(target, FRONT), Direction.NORTH, new ItemStack(Items.IRON_NUGGET, 1));
        scene.tick(1);
        Vector3d spin = new Vector3d(spin(guided));
        ((Pose3d) target.logicalPose()).position.set(-30, 0, 100);
        scene.tick(100);

        assertEquals(spin, spin(guided));
        assertTrue(scene.level.explosions.isEmpty());
    }

    @Test
    void aDecoyBehindTheTargetOrFromAnotherSublevelDoesNothing() {
        Config.decoyConfusionPerNuggetPercent = 100;
        ServerSubLevel target = lockedTarget();
        ServerSubLevel other = scene.subLevel(new Vec3(5, 0, 95), Vec3.ZERO);
        // Local (0, 0, 3) facing south puts this decoy behind the target as seen from the incoming
        // shell. The other decoy comes from a sublevel that is not the locked one.
        scene.dispense(scene.storage(target, new BlockPos(0, 0, 3)), Direction.SOUTH, new ItemStack(Items.IRON_NUGGET, 1));
        scene.dispense(scene.storage(other, FRONT), Direction.NORTH, new ItemStack(Items.IRON_NUGGET, 1));
        scene.tick(80);

        assertEquals(2, decoys().size());
        assertTrue(scene.level.explosions.isEmpty());
        // Warnings every ten ticks from game time 1 to 81 fall on 1, 11, …, 81, nine sounds, so no
        // loss broke the lock.
        assertEquals(9, scene.level.sounds.size(), "the lock holds");
    }

    @Test
    void anArmedFastShellTouchingAWorldBlockDetonatesOnTheNextTick() {
        // The world block at (0, 0, 2) touches the shell at local (0, 0, 1). No explosion through
        // game time 41 and one at 42 show both the arm delay and the one-tick wait after contact.
        guided(Vec3.ZERO, new Vec3(0, 0, 10));
        track("contact-7", new Vec3(0, 0, 100));
        scene.level.setBlock(new BlockPos(0, 0, 2), Blocks.STONE.defaultBlockState(), 3);
        scene.tick(40);
        assertTrue(scene.level.explosions.isEmpty(), "not armed before the delay");
        scene.tick(1);
        assertTrue(scene.level.explosions.isEmpty(), "detonation waits for the next tick");
        scene.tick(1);
        assertEquals(1, scene.level.explosions.size());
    }

    @Test
    void aShellTouchingAnotherSublevelDetonatesUnlessItIsSlowOrGone() {
        // With no arm delay, the sublevels placed at z = 2 touch both shells. The one at x = 50
        // moves at only 3, too slow to detonate, and taking the other's shell away for a tick
        // stops its detonation until the shell is put back.
        Config.collisionDetonationArmDelaySeconds = 0;
        ServerSubLevel guided = guided(Vec3.ZERO, new Vec3(0, 0, 10));
        ServerSubLevel slow = guided(new Vec3(50, 0, 0), new Vec3(0, 0, 3));
        track("contact-7", new Vec3(0, 0, 100));
        scene.subLevel(new Vec3(0, 0, 2), Vec3.ZERO);
        scene.subLevel(new Vec3(50, 0, 2), Vec3.ZERO);
        scene.tick(1);
        scene.level.setBlock(scene.storage(guided, SHELL), Blocks.AIR.defaultBlockState(), 3);
        scene.tick(1);
        assertTrue(scene.level.explosions.isEmpty());

        scene.shell(guided, SHELL, Direction.SOUTH, FILTERER);
        scene.tick(2);
        assertEquals(List.of(scene.storage(guided, SHELL).getCenter()).toString(), scene.level.explosions.toString());
    }

    @Test
    void beforeADetonationEverySideButTheTipReadsFullPowerForFourTicks() {
        Config.collisionDetonationArmDelaySeconds = 0;
        ServerSubLevel guided = guided(Vec3.ZERO, new Vec3(0, 0, 10));
        track("contact-7", new Vec3(0, 0, 100));
        scene.level.setBlock(new BlockPos(0, 0, 2), Blocks.STONE.defaultBlockState(), 3);
        BlockPos shell = scene.storage(guided, SHELL);
        scene.tick(1);
        for (Direction side : Direction.values()) {
            // South is the shell's facing, its tip, so that side alone reads 0 and gets no
            // neighbour update.
            int expected = side == Direction.SOUTH ? 0 : 15;
            // The block beside the shell reads it in the direction from itself to the shell.
            assertEquals(expected, scene.level.getSignal(shell, side.getOpposite()));
            assertEquals(expected, scene.level.getDirectSignal(shell.relative(side), side.getOpposite()));
            assertEquals(side != Direction.SOUTH, scene.level.neighborUpdates.contains(shell.relative(side)));
        }
        // Contact came on game time 1. The pulse still reads 15 at game time 4 and is gone at 5,
        // four ticks in all.
        scene.tick(3);
        assertEquals(15, scene.level.getSignal(shell, Direction.UP));
        scene.tick(1);
        assertEquals(0, scene.level.getSignal(shell, Direction.UP));
    }

    @Test
    void noPulseWhenRedstoneBeforeDetonationIsOff() {
        Config.collisionDetonationArmDelaySeconds = 0;
        Config.emitRedstoneBeforeDetonation = false;
        ServerSubLevel guided = guided(Vec3.ZERO, new Vec3(0, 0, 10));
        track("contact-7", new Vec3(0, 0, 100));
        scene.level.setBlock(new BlockPos(0, 0, 2), Blocks.STONE.defaultBlockState(), 3);
        // With the pulse off, contact on the first tick leads to an explosion by the second, with
        // no neighbour updates at all.
        scene.tick(2);

        assertEquals(0, scene.level.getSignal(scene.storage(guided, SHELL), Direction.UP));
        assertTrue(scene.level.neighborUpdates.isEmpty());
        assertEquals(1, scene.level.explosions.size());
    }
}
