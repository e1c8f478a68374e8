// Stands in for Sable's read-only pose, which maps plot-local positions to the world.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

public interface Pose3dc {
    Vec3 transformPosition(Vec3 local);

    Vec3 transformNormal(Vec3 local);

    Vec3 transformPositionInverse(Vec3 world);
}
