// Stands in for Minecraft's particle list, with the one particle the mod sends.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final ParticleOptions GUST = new ParticleOptions("gust");

    private ParticleTypes() {}
}
