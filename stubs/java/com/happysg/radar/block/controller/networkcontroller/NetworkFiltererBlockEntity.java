// Stands in for Create Radar's network filterer, which holds the track its network has chosen.
package com.happysg.radar.block.controller.networkcontroller;

import com.happysg.radar.block.radar.track.RadarTrack;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class NetworkFiltererBlockEntity extends BlockEntity {
    public RadarTrack activeTrackCache;

    public NetworkFiltererBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }
}
