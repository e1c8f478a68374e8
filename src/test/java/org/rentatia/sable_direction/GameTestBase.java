package org.rentatia.sable_direction;

import com.happysg.radar.block.controller.networkcontroller.NetworkFiltererBlockEntity;
import com.happysg.radar.block.radar.track.RadarTrack;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import example.Scene;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.ModLoader;

import org.joml.Vector3dc;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Loads the mod once, as the loader does, and gives each test a new world; stopping its server
 * afterwards clears the mod's state, and reloading the config file resets the settings.
 */
abstract class GameTestBase {
    static final BlockPos FILTERER = new BlockPos(0, -50, 0);
    static final BlockPos SHELL = new BlockPos(0, 0, 1);
    private static Path gameDirectory;
    private static ModContainer container;

    Scene scene;

    @BeforeEach
    void startWorld() throws Exception {
        if (container == null) {
            gameDirectory = Files.createTempDirectory("game");
            container = ModLoader.loadMod(gameDirectory);
        }
        ModLoader.loadConfigs(container, gameDirectory, true);
        scene = new Scene();
    }

    @AfterEach
    void stopWorld() {
        scene.server.stopServer();
    }

    /**
     * A sublevel whose shell, at SHELL facing south (+z), is linked to a filterer with no track yet.
     */
    ServerSubLevel guided(Vec3 position, Vec3 velocity) {
        ServerSubLevel guided = scene.subLevel(position, velocity);
        scene.shell(guided, SHELL, Direction.SOUTH, FILTERER);
        scene.filterer(FILTERER, null);
        return guided;
    }

    /**
     * A second level with its own sublevel container, ticked after the first one.
     */
    void addNether() {
        new ServerSubLevelContainer(new ServerLevel(scene.server, ResourceLocation.fromNamespaceAndPath("minecraft", "the_nether")));
    }

    void track(String id, Vec3 position) {
        ((NetworkFiltererBlockEntity) scene.level.getBlockEntity(FILTERER)).activeTrackCache = new RadarTrack(id, position);
    }

    ServerSubLevel target(Vec3 position) {
        ServerSubLevel target = scene.subLevel(position, Vec3.ZERO);
        scene.receiver(target, new BlockPos(0, 1, 0));
        return target;
    }

    Vector3dc spin(ServerSubLevel subLevel) {
        return scene.handle(subLevel).getAngularVelocity();
    }
}
