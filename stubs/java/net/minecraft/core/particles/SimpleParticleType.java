// Stand-in for Minecraft's SimpleParticleType: a particle by id.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

public record SimpleParticleType(Identifier id) {}
