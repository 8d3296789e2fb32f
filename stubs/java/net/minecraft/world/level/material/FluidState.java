// Stand-in for Minecraft's FluidState: whether a block holds water or lava.
package net.minecraft.world.level.material;

public record FluidState(boolean empty) {
    public static final FluidState EMPTY = new FluidState(true);
    public static final FluidState SOURCE = new FluidState(false);

    public boolean isEmpty() { return empty; }
}
