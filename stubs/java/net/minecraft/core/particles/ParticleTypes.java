// Stand-in for Minecraft's ParticleTypes: the particles the mod sends.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

public final class ParticleTypes {
    public static final SimpleParticleType CLOUD = new SimpleParticleType(Identifier.withDefaultNamespace("cloud"));
    public static final SimpleParticleType POOF = new SimpleParticleType(Identifier.withDefaultNamespace("poof"));

    private ParticleTypes() {}
}
