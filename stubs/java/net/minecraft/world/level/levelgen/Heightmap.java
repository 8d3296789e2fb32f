// Stand-in for Minecraft's Heightmap: only its kinds; the world answers for them.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    public enum Types { MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES }

    private Heightmap() {}
}
