// Stands in for Sable's server sublevel: an id, its plot of blocks, its pose and its mass.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.core.BlockPos;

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
        double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (BlockPos local : plot.localBlockPositions()) {
            box = new double[] {
                    Math.min(box[0], local.getX()), Math.min(box[1], local.getY()), Math.min(box[2], local.getZ()),
                    Math.max(box[3], local.getX() + 1), Math.max(box[4], local.getY() + 1), Math.max(box[5], local.getZ() + 1)
            };
        }
        if (box[0] > box[3]) {
            box = new double[6];
        }
        return new BoundingBox3d(box[0], box[1], box[2], box[3], box[4], box[5]).transform(pose);
    }
}
