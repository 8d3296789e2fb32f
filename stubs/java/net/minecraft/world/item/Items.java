// Stand-in for Minecraft's Items: the vanilla items the mod hands out, registered under their ids.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item APPLE = register("apple", 64);
    public static final Item ARROW = register("arrow", 64);
    public static final Item BREAD = register("bread", 64);
    public static final Item COAL = register("coal", 64);
    public static final Item COOKED_BEEF = register("cooked_beef", 64);
    public static final Item COOKED_CHICKEN = register("cooked_chicken", 64);
    public static final Item DIAMOND = register("diamond", 64);
    public static final Item IRON_INGOT = register("iron_ingot", 64);
    public static final Item LEATHER_HELMET = register("leather_helmet", 1);
    public static final Item NAME_TAG = register("name_tag", 64);
    public static final Item ROTTEN_FLESH = register("rotten_flesh", 64);
    public static final Item STONE_AXE = register("stone_axe", 1);
    public static final Item STONE_PICKAXE = register("stone_pickaxe", 1);
    public static final Item STONE_SWORD = register("stone_sword", 1);
    public static final Item WATER_BUCKET = register("water_bucket", 1);
    public static final Item WRITTEN_BOOK = register("written_book", 16);
    public static final Item CAKE = block(Blocks.CAKE);
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
    public static final Item CRAFTING_TABLE = block(Blocks.CRAFTING_TABLE);
    public static final Item OAK_LOG = block(Blocks.OAK_LOG);
    public static final Item POPPY = block(Blocks.POPPY);
    public static final Item TORCH = block(Blocks.TORCH);

    /**
     * Every item here is a plain Item with only a stack size, whereas in Minecraft many of these
     * are specialised items carrying food, durability or equipment components.
     */
    private static Item register(String path, int stack) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(path),
                new Item(new Item.Properties().stacksTo(stack)));
    }

    /** The block item Blocks registered beside the block. */
    private static Item block(Block block) {
        return BuiltInRegistries.ITEM.getValue(BuiltInRegistries.BLOCK.getKey(block));
    }

    private Items() {}
}
