// Stands in for FML's config events, posted on the mod bus when a config file is read. Only its
// subclasses are posted; it is not abstract, because the event bus takes no listener for an
// abstract event type and the mod listens to this one.
package net.neoforged.fml.event.config;

import net.neoforged.bus.api.Event;

public class ModConfigEvent extends Event {
    protected ModConfigEvent() {}

    public static class Loading extends ModConfigEvent {
    }

    public static class Reloading extends ModConfigEvent {
    }
}
