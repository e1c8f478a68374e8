package org.rentatia.sable_direction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.dispenser.DispenseItemBehavior;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.DispenserBlock;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;

import org.junit.jupiter.api.Test;

class SableDirectionTest {
    @Test
    void constructingTheModRegistersItsConfigAndWrapsTheNuggetBehaviourOnce() {
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(Sable_direction.MODID, modBus);
        new Sable_direction(modBus, container);
        DispenseItemBehavior wrapper = DispenserBlock.DISPENSER_REGISTRY.get(Items.IRON_NUGGET);
        GuidedShellController.init();

        assertEquals(ModConfig.Type.COMMON, container.getConfigs().getFirst().type());
        assertSame(Config.SPEC, container.getConfigs().getFirst().spec());
        assertNotNull(wrapper);
        assertSame(wrapper, DispenserBlock.DISPENSER_REGISTRY.get(Items.IRON_NUGGET));
        Config.guidanceStrength = -1;
        modBus.post(new ModConfigEvent.Loading());
        assertTrue(Config.guidanceStrength >= 1);
    }
}
