// Stands in for Sable's sublevels of one server level, their physics system and their force-load
// tickets. Each sublevel gets its own plot far from the world's blocks.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public class ServerSubLevelContainer {
    private static final Map<ServerLevel, ServerSubLevelContainer> CONTAINERS = new WeakHashMap<>();
    private static final int PLOT_SPACING = 1024;

    private final ServerLevel level;
    private final SubLevelPhysicsSystem physicsSystem;
    private final List<ServerSubLevel> subLevels = new ArrayList<>();
    private final Set<Ticket> tickets = new HashSet<>();

    public ServerSubLevelContainer(ServerLevel level) {
        this.level = level;
        this.physicsSystem = new SubLevelPhysicsSystem(level);
        CONTAINERS.put(level, this);
    }

    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        return CONTAINERS.get(level);
    }

    public SubLevelPhysicsSystem getPhysicsSystem() {
        return physicsSystem;
    }

    public ServerSubLevel createSubLevel(Pose3d pose, MassData massData) {
        int offset = PLOT_SPACING * (subLevels.size() + 1000);
        ServerSubLevel subLevel = new ServerSubLevel(new LevelPlot(level, new BlockPos(offset, 64, offset)), pose, massData);
        subLevels.add(subLevel);
        physicsSystem.addBody(subLevel);
        return subLevel;
    }

    public int getLoadedCount() {
        return subLevels.size();
    }

    public List<ServerSubLevel> getAllSubLevels() {
        return subLevels;
    }

    public Set<Ticket> getAllTickets() {
        return tickets;
    }

    public Set<ServerSubLevel> collectForceLoadedSubLevels() {
        return tickets.stream().map(Ticket::subLevel).collect(Collectors.toSet());
    }

    public <T> void addForceLoadTicket(ServerSubLevel subLevel, SubLevelLoadingTicketType<T> type, T value) {
        tickets.add(new Ticket(subLevel, type, value));
    }

    public <T> void removeForceLoadTicket(ServerSubLevel subLevel, SubLevelLoadingTicketType<T> type, T value) {
        tickets.remove(new Ticket(subLevel, type, value));
    }

    /**
     * Maps a storage position inside a sublevel's plot to the world under its pose; any other
     * position is already a world position.
     */
    public Vec3 toWorld(Vec3 position) {
        for (ServerSubLevel subLevel : subLevels) {
            LevelPlot plot = subLevel.getPlot();
            if (plot.containsStorage(BlockPos.containing(position))) {
                BlockPos center = plot.getCenterBlock();
                return subLevel.logicalPose().transformPosition(position.subtract(new Vec3(center.getX(), center.getY(), center.getZ())));
            }
        }
        return position;
    }

    public record Ticket(ServerSubLevel subLevel, SubLevelLoadingTicketType<?> type, Object value) {
    }
}
