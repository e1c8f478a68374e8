// Loads the mod as the loader would, flies a guided shell at a target sublevel that drops decoys,
// and prints what the mod did, read from what the stand-ins recorded.
package example;

import com.happysg.radar.block.radar.track.RadarTrack;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.ModLoader;

public final class GuidanceExample {
    private GuidanceExample() {}

    /**
     * The config file is written before loadMod so it already sits under config/ in the working
     * directory, the game directory handed to the loader. It turns debug logging on and sets each
     * decoy nugget to 25 percent, so the four nuggets dropped below come to 4 × 25 = 100 percent.
     */
    public static void main(String[] args) throws Exception {
        Path config = Path.of("config", "sable_guidance-common.toml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "debugGuidance = true\ndecoyConfusionPerNuggetPercent = 25\n");
        ModLoader.loadMod(Path.of("."));

        Scene scene = new Scene();
        // The target starts 300 blocks down +z from the guided sublevel and drifts along +x at 5,
        // while the guided one flies at it along +z at 80. The receiver one block above the
        // target's stone is where lock warnings play.
        ServerSubLevel target = scene.subLevel(new Vec3(0.0D, 100.0D, 300.0D), new Vec3(5.0D, 0.0D, 0.0D));
        scene.receiver(target, new BlockPos(0, 1, 0));
        ServerSubLevel guided = scene.subLevel(new Vec3(0.0D, 100.0D, 0.0D), new Vec3(0.0D, 0.0D, 80.0D));
        BlockPos shellPos = scene.storage(guided, new BlockPos(0, 0, 1));
        // The shell faces south, its direction of flight, and its fuze is linked to the filterer
        // placed next at (0, 64, 0). That filterer's track carries the target's id, so the lock
        // follows the target sublevel itself rather than the track's fixed position.
        scene.shell(guided, new BlockPos(0, 0, 1), Direction.SOUTH, new BlockPos(0, 64, 0));
        scene.filterer(new BlockPos(0, 64, 0), new RadarTrack(target.getUniqueId().toString(), new Vec3(0.0D, 100.0D, 300.0D)));

        scene.tick(1);
        print("locked on " + target.getUniqueId() + ", angular velocity after steering " + scene.handle(guided).getAngularVelocity());
        print("force-load tickets: " + scene.container.getAllTickets().size());
        scene.level.sounds.forEach(sound -> print("warning " + sound.sound().location() + " at " + sound.pos() + " on tick " + sound.gameTime()));

        // Each pass places a dispenser in front of the target, facing north toward the incoming
        // shell, fires one nugget, and then lets two ticks run before the next.
        for (int nugget = 0; nugget < 4; nugget++) {
            scene.dispense(scene.storage(target, new BlockPos(0, 0, -1)), Direction.NORTH, new ItemStack(Items.IRON_NUGGET, 1));
            scene.tick(2);
        }
        scene.level.particles.forEach(particle -> print("decoy " + particle.type().name() + " at " + particle.position()));
        print("warnings played: " + scene.level.sounds.size());

        // The 200-tick cap on the server's tick count ends the loop even if the shell never
        // detonates.
        while (scene.level.explosions.isEmpty() && scene.server.getTickCount() < 200) {
            scene.tick(1);
            if (scene.level.getSignal(shellPos.relative(Direction.UP), Direction.DOWN) == 15) {
                print("redstone pulse read on tick " + scene.level.getGameTime() + ", neighbours updated: " + scene.level.neighborUpdates.size());
            }
        }
        print("detonated at " + scene.level.explosions + " on tick " + scene.level.getGameTime());
        scene.tick(1);
        // A sublevel holds a force-load ticket only while it carries a guided shell, so this count
        // can be set against the one printed after the first tick.
        print("force-load tickets after detonation: " + scene.container.getAllTickets().size());
        scene.server.stopServer();
        print("server stopped");
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
