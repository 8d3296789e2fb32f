// Stand-in for Minecraft's CreativeModeTabs: the tab ids the mod adds to.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

public final class CreativeModeTabs {
    public static final Identifier FUNCTIONAL_BLOCKS = Identifier.withDefaultNamespace("functional_blocks");

    private CreativeModeTabs() {}
}
