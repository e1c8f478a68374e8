// Stands in for Sable's mass data of a sublevel.
package dev.ryanhcode.sable.api.physics.mass;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public class MassData {
    private final double mass;
    private final Vector3d centerOfMass;

    public MassData(double mass, Vector3dc centerOfMass) {
        this.mass = mass;
        this.centerOfMass = new Vector3d(centerOfMass);
    }

    public double getMass() {
        return mass;
    }

    public Vector3dc getCenterOfMass() {
        return centerOfMass;
    }
}
