// Stands in for Sable's pose: world = position + orientation * local.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public class Pose3d implements Pose3dc {
    public final Vector3d position;
    public final Quaterniond orientation;

    public Pose3d(Vector3d position, Quaterniond orientation) {
        this.position = position;
        this.orientation = orientation;
    }

    @Override
    public Vec3 transformPosition(Vec3 local) {
        Vector3d world = orientation.transform(new Vector3d(local.x, local.y, local.z)).add(position);
        return new Vec3(world.x, world.y, world.z);
    }

    @Override
    public Vec3 transformNormal(Vec3 local) {
        Vector3d world = orientation.transform(new Vector3d(local.x, local.y, local.z));
        return new Vec3(world.x, world.y, world.z);
    }

    @Override
    public Vec3 transformPositionInverse(Vec3 world) {
        Vector3d local = orientation.transformInverse(new Vector3d(world.x, world.y, world.z).sub(position));
        return new Vec3(local.x, local.y, local.z);
    }
}
