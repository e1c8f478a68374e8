// Stands in for Create Radar's track: the tracked thing's id and its last position.
package com.happysg.radar.block.radar.track;

import net.minecraft.world.phys.Vec3;

public class RadarTrack {
    private final String id;
    private final Vec3 position;

    public RadarTrack(String id, Vec3 position) {
        this.id = id;
        this.position = position;
    }

    public String getId() {
        return id;
    }

    public Vec3 getPosition() {
        return position;
    }
}
