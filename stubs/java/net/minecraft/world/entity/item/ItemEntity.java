// Stand-in for Minecraft's ItemEntity: a dropped item stack that stays where it is put.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private final ItemStack item;
    private int pickupDelay;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(EntityType.ITEM, level);
        this.item = item;
        setPos(x, y, z);
    }

    public ItemStack getItem() { return item; }

    public void setDefaultPickUpDelay() { this.pickupDelay = 10; }

    @Override
    public void tick() {
        // Only counts down the pickup delay; Minecraft's item entity also falls, merges with
        // nearby stacks and despawns with age.
        super.tick();
        if (pickupDelay > 0) pickupDelay--;
    }

    @Override
    public String toString() { return super.toString() + " (" + item + ")"; }
}
