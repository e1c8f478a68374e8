// Stands in for Create Radar's radar warning receiver block entity.
package com.happysg.radar.block.arad.rwr;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class RadarWarningReceiverBlockEntity extends BlockEntity {
    public RadarWarningReceiverBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }
}
