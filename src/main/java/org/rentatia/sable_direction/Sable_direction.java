/*
 * Entry point that wires the guidance controller and the config into NeoForge. The constructor
 * initializes the controller, then hooks config loading onto the mod bus and registers the common
 * spec. The nested Events class forwards three game events to the controller: pre-physics ticks
 * with their step length, entities joining a level, and server shutdown.
 */
package org.rentatia.sable_direction;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.slf4j.Logger;

@Mod(Sable_direction.MODID)
public final class Sable_direction {
    public static final String MODID = "sable_guidance";
    public static final Logger LOGGER = LogUtils.getLogger();

    public Sable_direction(IEventBus modEventBus, ModContainer modContainer) {
        // Runs before the config is registered or loaded, so anything the controller reads from
        // Config at this point still holds the field defaults.
        GuidedShellController.init();

        // The mod bus carries the config load and reload events that refresh Config's fields.
        modEventBus.addListener(Config::onLoad);
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
    }

    /**
     * The annotation registers these static handlers automatically, without an explicit listener
     * call.
     */
    @EventBusSubscriber(modid = MODID)
    public static final class Events {
        private Events() {}

        @SubscribeEvent
        public static void onPrePhysicsTick(ForgeSablePrePhysicsTickEvent event) {
            // Passes both the physics system and the step length so that the per-tick work can
            // scale with the time step.
            GuidedShellController.tick(event.getPhysicsSystem(), event.getTimeStep());
        }

        @SubscribeEvent
        public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
            GuidedShellController.onEntityJoinLevel(event);
        }

        @SubscribeEvent
        public static void onServerStopped(ServerStoppedEvent event) {
            // Resets the controller's state on server shutdown so that nothing carries over into
            // the next server started in the same process.
            GuidedShellController.clear();
        }
    }
}
