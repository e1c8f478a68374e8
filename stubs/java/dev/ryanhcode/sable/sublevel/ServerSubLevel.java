// Stands in for Sable's server sublevel: an id, its plot of blocks, its pose and its mass.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class ServerSubLevel {
    private final UUID uniqueId = UUID.randomUUID();
    private final LevelPlot plot;
    private final Pose3d pose;
    private final MassData massData;

    public ServerSubLevel(LevelPlot plot, Pose3d pose, MassData massData) {
        this.plot = plot;
        this.pose = pose;
        this.massData = massData;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    public Pose3dc logicalPose() {
        return pose;
    }

    public MassData getMassTracker() {
        return massData;
    }

    /**
     * The world box around the plot's blocks under the pose.
     */
    public BoundingBox3d boundingBox() {
        List<Vec3> corners = new ArrayList<>();
        for (BlockPos local : plot.localBlockPositions()) {
            corners.add(new Vec3(local.getX(), local.getY(), local.getZ()));
            corners.add(new Vec3(local.getX() + 1, local.getY() + 1, local.getZ() + 1));
        }
        // A plot with no blocks gives an empty box at the pose's origin.
        return BoundingBox3d.around(corners.isEmpty() ? List.of(Vec3.ZERO) : corners).transform(pose);
    }
}
