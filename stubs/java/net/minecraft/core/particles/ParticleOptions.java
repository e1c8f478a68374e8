// Stands in for a Minecraft particle type.
package net.minecraft.core.particles;

public record ParticleOptions(String name) {
}
