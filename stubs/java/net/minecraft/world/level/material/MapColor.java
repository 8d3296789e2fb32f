// Stand-in for Minecraft's MapColor: the colour a block shows on maps.
package net.minecraft.world.level.material;

public record MapColor(int rgb) {
    public static final MapColor COLOR_PINK = new MapColor(0xF27FA5);
}
