// Stand-in for Minecraft's SoundType: the sound set a block makes; only its name is kept.
package net.minecraft.world.level.block;

public record SoundType(String name) {
    public static final SoundType WOOL = new SoundType("wool");
}
