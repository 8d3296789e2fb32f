// Stand-in for Minecraft's InventoryMenu: here only the 2x2 crafting grid of a player's inventory screen.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;

public class InventoryMenu {
    private final Container craftSlots = new SimpleContainer(4);

    public Container getCraftSlots() { return craftSlots; }
}
