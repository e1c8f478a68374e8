/*
 * Checks how a guided shell picks, follows and drops targets through its filterer's track, and how
 * it steers. It also covers the side effects of guidance: lock warnings at the target's receiver,
 * force-load tickets and the debug log. Steering is read from the guided sublevel's angular
 * velocity. For a shell flying along +z, a positive y means a turn toward +x and a negative y a
 * turn toward -x.
 */
package org.rentatia.sable_direction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.happysg.radar.registry.ModSounds;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class GuidanceTest extends GameTestBase {
    /**
     * Adding the entity to the level lets a track whose id is the entity's UUID resolve to it.
     */
    private Entity entityAt(Vec3 position) {
        Entity entity = new Entity(position);
        scene.level.addFreshEntity(entity);
        return entity;
    }

    @Test
    void locksASublevelTrackAndKeepsFollowingItById() {
        ServerSubLevel first = target(new Vec3(-20, 0, 100));
        ServerSubLevel second = target(new Vec3(20, 0, 100));
        ServerSubLevel guided = guided(Vec3.ZERO, new Vec3(0, 0, 10));
        addNether();
        track(first.getUniqueId().toString(), Vec3.ZERO);
        scene.tick(1);
        // Switching the track to the second target after the lock leaves the lock on the first.
        // Both warnings, at game times 1 and 11, come from the first target's receiver.
        track(second.getUniqueId().toString(), Vec3.ZERO);
        scene.tick(10);

        assertEquals(List.of(new BlockPos(-20, 1, 100), new BlockPos(-20, 1, 100)),
                scene.level.sounds.stream().map(ServerLevel.PlayedSound::pos).toList());
        assertTrue(spin(guided).y() < 0.0D, "turns toward the first target, on the -x side");
    }

    @Test
    void followsAnEntityTrackAndFliesAtAnyOtherTrackPosition() {
        Entity entity = entityAt(new Vec3(30, 0, 100));
        ServerSubLevel guided = guided(Vec3.ZERO, new Vec3(0, 0, 10));
        track(entity.getUUID().toString(), entity.position());
        scene.tick(1);
        assertTrue(spin(guided).y() > 0.0D);
        entity.setPos(new Vec3(-30, 0, 100));
        scene.tick(1);
        assertTrue(spin(guided).y() < 0.0D, "follows the entity, not the track's position");

        // Stopping the server clears the mod's state. The track's id then matches no entity or
        // sublevel, so the shell flies at the track's position on the +x side.
        scene.server.stopServer();
        track("contact-7", new Vec3(30, 0, 100));
        scene.tick(1);
        assertTrue(spin(guided).y() > 0.0D);
    }

    @Test
    void dropsTheLockWhenTheTargetIsTooFarOrGoneOrTheShellWasNotSeen() {
        Entity entity = entityAt(new Vec3(30, 0, 100));
        ServerSubLevel guided = guided(Vec3.ZERO, new Vec3(0, 0, 10));
        track(entity.getUUID().toString(), entity.position());
        scene.tick(1);
        // The track is cleared after each lock, so a held lock, not the filterer, drives steering
        // in all three cases. At 5100 the entity is past the 5000-block limit.
        scene.filterer(FILTERER, null);
        entity.setPos(new Vec3(-30, 0, 5100));
        scene.tick(1);
        entity.setPos(new Vec3(-30, 0, 100));
        scene.tick(1);
        assertTrue(spin(guided).y() > 0.0D, "past 5000 blocks the lock was dropped");

        track(entity.getUUID().toString(), entity.position());
        scene.tick(1);
        scene.filterer(FILTERER, null);
        entity.setPos(new Vec3(30, 0, 100));
        // The entity is moved to +x before it is removed, so still following it would have flipped
        // the spin positive.
        entity.discard();
        scene.tick(1);
        assertTrue(spin(guided).y() < 0.0D, "a removed entity is no target");

        Entity other = entityAt(new Vec3(30, 0, 100));
        track(other.getUUID().toString(), other.position());
        scene.tick(1);
        // Replacing the shell with air for one tick and then placing a new one starts that shell
        // with no target.
        scene.level.setBlock(scene.storage(guided, SHELL), Blocks.AIR.defaultBlockState(), 3);
        scene.tick(1);
        scene.shell(guided, SHELL, Direction.SOUTH, FILTERER);
        scene.filterer(FILTERER, null);
        other.setPos(new Vec3(-30, 0, 100));
        scene.tick(1);
        assertTrue(spin(guided).y() > 0.0D, "a shell missing for a tick forgets its target");
    }

    @Test
    void anUnlinkedFuzeOrAMissingFiltererGivesNoLock() {
        ServerSubLevel unlinked = scene.subLevel(Vec3.ZERO, new Vec3(0, 0, 10));
        // One fuze has no monitorPos tag and the other points at (5, 5, 5), where no filterer
        // stands. Neither gets any angular velocity.
        scene.shell(unlinked, SHELL, Direction.SOUTH, null);
        ServerSubLevel noFilterer = scene.subLevel(new Vec3(10, 0, 0), new Vec3(0, 0, 10));
        scene.shell(noFilterer, SHELL, Direction.SOUTH, new BlockPos(5, 5, 5));
        scene.filterer(FILTERER, null);
        track("contact-7", new Vec3(30, 0, 100));
        scene.tick(1);

        assertEquals(new Vector3d(), spin(unlinked));
        assertEquals(new Vector3d(), spin(noFilterer));
    }

    @Test
    void steersTowardTheDropCompensatedAimPointButNotAtATargetBehind() {
        ServerSubLevel ahead = guided(Vec3.ZERO, new Vec3(0, 0, 120));
        ServerSubLevel passed = guided(new Vec3(0, 0, 700), new Vec3(0, 0, 120));
        // Both shells start with a roll of 5, so damping shows as a smaller z. The passed shell at
        // z = 700 is already beyond the track at z = 600 and keeps exactly that spin.
        scene.handle(ahead).addLinearAndAngularVelocity(new Vector3d(), new Vector3d(0, 0, 5));
        scene.handle(passed).addLinearAndAngularVelocity(new Vector3d(), new Vector3d(0, 0, 5));
        track("contact-7", new Vec3(0.5, 0.5, 600));
        scene.tick(1);

        assertTrue(spin(ahead).x() < 0.0D, "pitches up to make up for the drop");
        assertEquals(0.0D, spin(ahead).y(), 1.0E-9);
        assertTrue(spin(ahead).z() < 5.0D, "the roll is damped as wobble");
        assertEquals(new Vector3d(0, 0, 5), spin(passed));
    }

    @Test
    void turnsFasterWithAStrongerGuidanceSetting() {
        ServerSubLevel guided = guided(Vec3.ZERO, new Vec3(0, 0, 10));
        track("contact-7", new Vec3(30, 0, 100));
        // Two ticks at strength 10 and then one at 100 must more than double the yaw rate.
        Config.guidanceStrength = 10;
        scene.tick(2);
        double weak = spin(guided).y();
        Config.guidanceStrength = 100;
        scene.tick(1);

        assertTrue(weak > 0.0D && spin(guided).y() > 2.0D * weak);
    }

    @Test
    void warnsTheTargetsReceiverAtMostEveryTenTicks() {
        ServerSubLevel target = target(new Vec3(0, 0, 100));
        guided(Vec3.ZERO, new Vec3(0, 0, 10));
        track(target.getUniqueId().toString(), Vec3.ZERO);
        scene.tick(25);

        assertEquals(List.of(1L, 11L, 21L), scene.level.sounds.stream().map(ServerLevel.PlayedSound::gameTime).toList());
        assertEquals(new BlockPos(0, 1, 100), scene.level.sounds.getFirst().pos());
        assertEquals(ModSounds.RWR_LOCK.get(), scene.level.sounds.getFirst().sound());
    }

    @Test
    void holdsAForceLoadTicketOnlyWhileTheSublevelCarriesAGuidedShell() {
        // The guided sublevel has no velocity, so only the shell's presence decides whether it
        // holds the ticket.
        ServerSubLevel guided = guided(Vec3.ZERO, Vec3.ZERO);
        addNether();
        scene.tick(1);
        assertEquals(Set.of(guided), scene.container.collectForceLoadedSubLevels());
        scene.level.setBlock(scene.storage(guided, SHELL), Blocks.AIR.defaultBlockState(), 3);
        scene.tick(1);
        assertEquals(Set.of(), scene.container.collectForceLoadedSubLevels());
    }

    @Test
    void logsTheCountersAtMostEveryFortyTicksPerDimensionWhenEnabled() {
        addNether();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true));
        try {
            // Ten ticks with debugging off must log nothing. The 81 ticks after cover game times
            // 11 to 91, where one line per 40 ticks allows 11, 51 and 91: three lines for each of
            // the two dimensions.
            scene.tick(10);
            Config.debugGuidance = true;
            scene.tick(81);
        } finally {
            // System.err is restored in finally, so a failing tick does not leave later tests
            // writing into the buffer.
            System.setErr(err);
        }
        List<String> lines = log.toString().lines().filter(line -> line.contains("guidance tick")).toList();

        assertEquals(6, lines.size());
        assertEquals(3, lines.stream().filter(line -> line.contains("the_nether")).count());
    }
}
