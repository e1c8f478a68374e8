// Stands in for Sable's handle on a sublevel's rigid body: its velocities and the changes applied to
// them. The body's moment of inertia is taken as its mass about every axis.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.api.physics.mass.MassData;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public class RigidBodyHandle {
    private final MassData massData;
    private final Vector3d linearVelocity = new Vector3d();
    private final Vector3d angularVelocity = new Vector3d();
    private boolean valid = true;

    public RigidBodyHandle(MassData massData) {
        this.massData = massData;
    }

    public boolean isValid() {
        return valid;
    }

    public void invalidate() {
        valid = false;
    }

    public Vector3dc getLinearVelocity() {
        return new Vector3d(linearVelocity);
    }

    public Vector3dc getAngularVelocity() {
        return new Vector3d(angularVelocity);
    }

    public void setLinearVelocity(Vector3dc velocity) {
        linearVelocity.set(velocity);
    }

    public void addLinearAndAngularVelocity(Vector3dc linear, Vector3dc angular) {
        linearVelocity.add(linear);
        angularVelocity.add(angular);
    }

    public void applyAngularImpulse(Vector3dc impulse) {
        angularVelocity.fma(1.0D / massData.getMass(), impulse);
    }
}
