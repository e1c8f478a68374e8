// Stands in for Sable's double box; a transformed box is the box around the eight moved corners.
package dev.ryanhcode.sable.companion.math;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public class BoundingBox3d {
    private final AABB box;

    public BoundingBox3d(AABB box) {
        this.box = box;
    }

    public BoundingBox3d(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }

    public double minX() {
        return box.minX;
    }

    public double minY() {
        return box.minY;
    }

    public double minZ() {
        return box.minZ;
    }

    public double maxX() {
        return box.maxX;
    }

    public double maxY() {
        return box.maxY;
    }

    public double maxZ() {
        return box.maxZ;
    }

    public BoundingBox3d transform(Pose3dc pose) {
        return mapCorners(pose::transformPosition);
    }

    public BoundingBox3d transformInverse(Pose3dc pose) {
        return mapCorners(pose::transformPositionInverse);
    }

    private BoundingBox3d mapCorners(UnaryOperator<Vec3> map) {
        List<Vec3> corners = new ArrayList<>();
        for (int corner = 0; corner < 8; corner++) {
            corners.add(map.apply(new Vec3((corner & 1) == 0 ? box.minX : box.maxX, (corner & 2) == 0 ? box.minY : box.maxY, (corner & 4) == 0 ? box.minZ : box.maxZ)));
        }
        return around(corners);
    }

    /**
     * The smallest box holding every point; at least one point is needed.
     */
    public static BoundingBox3d around(List<Vec3> points) {
        return new BoundingBox3d(
                points.stream().mapToDouble(point -> point.x).min().orElseThrow(),
                points.stream().mapToDouble(point -> point.y).min().orElseThrow(),
                points.stream().mapToDouble(point -> point.z).min().orElseThrow(),
                points.stream().mapToDouble(point -> point.x).max().orElseThrow(),
                points.stream().mapToDouble(point -> point.y).max().orElseThrow(),
                points.stream().mapToDouble(point -> point.z).max().orElseThrow());
    }

    public BoundingBox3d expand(double amount) {
        return new BoundingBox3d(box.inflate(amount));
    }

    public Vector3d center(Vector3d dest) {
        return dest.set((box.minX + box.maxX) / 2.0D, (box.minY + box.maxY) / 2.0D, (box.minZ + box.maxZ) / 2.0D);
    }

    public boolean intersects(AABB other) {
        return box.intersects(other);
    }

    public AABB toMojang() {
        return box;
    }
}
