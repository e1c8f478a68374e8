/*
 * Checks the mod's setup and teardown. Constructing it with a mod bus and container registers the
 * common config and wraps the dispenser behaviour of iron nuggets. Config files reach Config on
 * first load and on reload, and stopping the server forgets the locked target and any running
 * redstone pulse.
 */
package org.rentatia.sable_direction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.dispenser.DispenseItemBehavior;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.ModLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SableDirectionTest extends GameTestBase {
    /**
     * Builds the mod as the loader would, with its own event bus and a container under
     * Sable_direction.MODID. It hands back the container so tests can read its configs or post
     * events on its bus.
     */
    private static ModContainer constructMod() {
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(Sable_direction.MODID, modBus);
        new Sable_direction(modBus, container);
        return container;
    }

    @Test
    void constructingTheModRegistersItsConfigAndWrapsTheNuggetBehaviourOnce() {
        ModContainer container = constructMod();
        DispenseItemBehavior wrapper = DispenserBlock.DISPENSER_REGISTRY.get(Items.IRON_NUGGET);
        // A second init after construction must leave the same wrapper registered, so the nugget
        // behaviour is not wrapped again.
        GuidedShellController.init();

        assertEquals(ModConfig.Type.COMMON, container.getConfigs().getFirst().type());
        assertSame(Config.SPEC, container.getConfigs().getFirst().spec());
        assertNotNull(wrapper);
        assertSame(wrapper, DispenserBlock.DISPENSER_REGISTRY.get(Items.IRON_NUGGET));
        // -1 is out of range, and posting the loading event on the container's bus has the config
        // listener raise guidanceStrength to 1 or more.
        Config.guidanceStrength = -1;
        container.getEventBus().post(new ModConfigEvent.Loading());
        assertTrue(Config.guidanceStrength >= 1, "the config listener is on the mod bus");
    }

    @Test
    void valuesFromTheConfigFileReachConfigOnLoadAndOnReload(@TempDir Path gameDirectory) throws Exception {
        ModContainer container = constructMod();
        Path file = gameDirectory.resolve("config").resolve("sable_guidance-common.toml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "guidanceStrength = 70\ndebugGuidance = true\n");
        // The last argument is false for the first load and true for the reload. When the reloaded
        // file drops debugGuidance, that setting falls back to false.
        ModLoader.loadConfigs(container, gameDirectory, false);
        assertEquals(70, Config.guidanceStrength);
        assertTrue(Config.debugGuidance);

        Files.writeString(file, "guidanceStrength = 30\n");
        ModLoader.loadConfigs(container, gameDirectory, true);
        assertEquals(30, Config.guidanceStrength);
        assertFalse(Config.debugGuidance);
    }

    @Test
    void stoppingTheServerForgetsTargetsAndPulses() {
        Config.collisionDetonationArmDelaySeconds = 0;
        ServerSubLevel first = target(new Vec3(-20, 0, 100));
        ServerSubLevel second = target(new Vec3(20, 0, 100));
        guided(Vec3.ZERO, new Vec3(0, 0, 10));
        // The bumper shell touches the stone at (50, 0, 2) with no arm delay. After one tick, its
        // shell pulses 15 while the other shell has locked the first target.
        ServerSubLevel bumper = guided(new Vec3(50, 0, 0), new Vec3(0, 0, 10));
        scene.level.setBlock(new BlockPos(50, 0, 2), Blocks.STONE.defaultBlockState(), 3);
        track(first.getUniqueId().toString(), Vec3.ZERO);
        scene.tick(1);
        BlockPos pulsing = scene.storage(bumper, SHELL);
        assertEquals(15, scene.level.getSignal(pulsing, Direction.UP));

        track(second.getUniqueId().toString(), Vec3.ZERO);
        // The track is switched before the stop. After the stop the pulse reads 0 at once, and the
        // next tick locks the second target afresh, so its receiver at (20, 1, 100) plays the
        // latest warning.
        scene.server.stopServer();
        assertEquals(0, scene.level.getSignal(pulsing, Direction.UP));
        scene.tick(1);
        assertEquals(new BlockPos(20, 1, 100), scene.level.sounds.getLast().pos(), "the new track is locked");
    }
}
