// Stands in for Create Radar's guided fuze item.
package com.happysg.radar.item;

import net.minecraft.world.item.Item;

public class GuidedFuzeItem extends Item {
}
