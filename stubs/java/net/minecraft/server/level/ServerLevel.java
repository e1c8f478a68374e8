// Stands in for Minecraft's server level: game time, its server and dimension, entities that join
// it, and the sounds, particles and neighbour updates it was asked for, kept for the caller to see.
package net.minecraft.server.level;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public class ServerLevel extends Level {
    public final List<PlayedSound> sounds = new ArrayList<>();
    public final List<SentParticles> particles = new ArrayList<>();
    public final List<BlockPos> neighborUpdates = new ArrayList<>();
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private long gameTime;

    public ServerLevel(MinecraftServer server, ResourceLocation dimension) {
        this.server = server;
        this.dimension = new ResourceKey<>(dimension);
        server.addLevel(this);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public long getGameTime() {
        return gameTime;
    }

    /**
     * One game tick: time moves on, then Sable steps the physics of the level's sublevels.
     */
    public void tick() {
        gameTime++;
        ServerSubLevelContainer container = ServerSubLevelContainer.getContainer(this);
        if (container != null) {
            container.getPhysicsSystem().tick(0.05D);
        }
    }

    /**
     * An entity that appears inside a plot is moved out to its world position, as Sable does, and
     * the join event is posted on the game bus.
     */
    public boolean addFreshEntity(Entity entity) {
        ServerSubLevelContainer container = ServerSubLevelContainer.getContainer(this);
        if (container != null) {
            entity.setPos(container.toWorld(entity.position()));
        }
        entities.put(entity.getUUID(), entity);
        NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this));
        return true;
    }

    public void playSound(Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {
        sounds.add(new PlayedSound(pos, sound, gameTime));
    }

    public int sendParticles(ParticleOptions type, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        particles.add(new SentParticles(type, new Vec3(x, y, z), count));
        return count;
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        neighborUpdates.add(pos);
    }

    public record PlayedSound(BlockPos pos, SoundEvent sound, long gameTime) {
    }

    public record SentParticles(ParticleOptions type, Vec3 position, int count) {
    }
}
