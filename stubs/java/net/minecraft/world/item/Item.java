// Stand-in for Minecraft's Item: a kind of item, with its stack size and what using it on a block does.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    private final int maxStackSize;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    @Override
    public Item asItem() { return this; }

    public int getDefaultMaxStackSize() { return maxStackSize; }

    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    /**
     * Builds a literal name from the registry path, where Minecraft gives a translatable name.
     */
    public Component getName() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return Component.literal(id == null ? "Item" : Block.words(id.getPath()));
    }

    public static class Properties {
        int maxStackSize = 64;

        /**
         * Ignores the id, where Minecraft needs it set and fails to build the item without one.
         */
        public Properties setId(ResourceKey<Item> id) { return this; }

        public Properties stacksTo(int size) {
            this.maxStackSize = size;
            return this;
        }

        public Properties useBlockDescriptionPrefix() { return this; }
    }
}
