// Stands in for Sable's physics system of one level: a rigid body per sublevel, and the pre-step
// event. It does not move the bodies.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;

public class SubLevelPhysicsSystem {
    private final ServerLevel level;
    private final Map<ServerSubLevel, RigidBodyHandle> handles = new HashMap<>();

    public SubLevelPhysicsSystem(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public RigidBodyHandle getPhysicsHandle(ServerSubLevel subLevel) {
        return handles.get(subLevel);
    }

    public void addBody(ServerSubLevel subLevel) {
        handles.put(subLevel, new RigidBodyHandle(subLevel.getMassTracker()));
    }

    public void tick(double timeStep) {
        NeoForge.EVENT_BUS.post(new ForgeSablePrePhysicsTickEvent(this, timeStep));
    }
}
