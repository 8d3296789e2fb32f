// Stand-in for Minecraft's Blocks: the vanilla blocks the mod and the flat world use, each registered
// under its id with a block item beside it.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = register("air", p -> p.air().strength(0));
    /**
     * Minecraft gives bedrock strength(-1.0F, 3600000.0F); this stub keeps only the -1 destroy
     * time, because its strength takes a single value.
     */
    public static final Block BEDROCK = register("bedrock", p -> p.strength(-1));
    public static final Block STONE = register("stone", p -> p.strength(1.5F));
    public static final Block DIRT = register("dirt", p -> p.strength(0.5F));
    public static final Block GRASS_BLOCK = register("grass_block", p -> p.strength(0.6F));
    public static final Block WATER = register("water", p -> p.liquid().strength(100));
    public static final Block LAVA = register("lava", p -> p.liquid().strength(100));
    public static final Block COARSE_DIRT = register("coarse_dirt", p -> p.strength(0.5F));
    public static final Block PODZOL = register("podzol", p -> p.strength(0.5F));
    public static final Block DIRT_PATH = register("dirt_path", p -> p.strength(0.65F));
    public static final Block SAND = register("sand", p -> p.strength(0.5F));
    public static final Block RED_SAND = register("red_sand", p -> p.strength(0.5F));
    public static final Block ICE = register("ice", p -> p.strength(0.5F));
    public static final Block SNOW_BLOCK = register("snow_block", p -> p.strength(0.2F));
    public static final Block COBBLESTONE = register("cobblestone", p -> p.strength(2));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", p -> p.strength(2));
    public static final Block DIAMOND_ORE = register("diamond_ore", p -> p.strength(3));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", p -> p.strength(4.5F));
    public static final Block EMERALD_ORE = register("emerald_ore", p -> p.strength(3));
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", p -> p.strength(4.5F));
    public static final Block IRON_ORE = register("iron_ore", p -> p.strength(3));
    public static final Block GOLD_ORE = register("gold_ore", p -> p.strength(3));
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", p -> p.strength(30));
    public static final Block OAK_LOG = register("oak_log", p -> p.strength(2));
    public static final Block OAK_LEAVES = register("oak_leaves", p -> p.strength(0.2F));
    public static final Block SPRUCE_LOG = register("spruce_log", p -> p.strength(2));
    public static final Block OAK_PLANKS = register("oak_planks", p -> p.strength(2));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", p -> p.strength(2));
    public static final Block SPRUCE_SLAB = register("spruce_slab", p -> p.strength(2));
    public static final Block OAK_FENCE = register("oak_fence", p -> p.strength(2));
    public static final Block OAK_DOOR = register("oak_door", DoorBlock::new, p -> p.strength(3));
    public static final Block GLASS = register("glass", p -> p.strength(0.3F));
    public static final Block GLASS_PANE = register("glass_pane", p -> p.strength(0.3F));
    public static final Block BAMBOO = register("bamboo", p -> p.strength(1));
    public static final Block BAMBOO_SAPLING = register("bamboo_sapling", p -> p.noCollision().strength(1));
    public static final Block CACTUS = register("cactus", p -> p.strength(0.4F));
    public static final Block POPPY = register("poppy", p -> p.noCollision().strength(0));
    public static final Block DANDELION = register("dandelion", p -> p.noCollision().strength(0));
    public static final Block ALLIUM = register("allium", p -> p.noCollision().strength(0));
    public static final Block CORNFLOWER = register("cornflower", p -> p.noCollision().strength(0));
    public static final Block PINK_TULIP = register("pink_tulip", p -> p.noCollision().strength(0));
    public static final Block TORCH = register("torch", p -> p.noCollision().strength(0));
    public static final Block WALL_TORCH = register("wall_torch", p -> p.noCollision().strength(0));
    public static final Block REDSTONE_TORCH = register("redstone_torch", p -> p.noCollision().strength(0));
    public static final Block LANTERN = register("lantern", LanternBlock::new, p -> p.strength(3.5F));
    public static final Block COBWEB = register("cobweb", p -> p.noCollision().strength(4));
    public static final Block CRAFTING_TABLE = register("crafting_table", p -> p.strength(2.5F));
    public static final Block FURNACE = register("furnace", FurnaceBlock::new, p -> p.strength(3.5F));
    public static final Block CHEST = register("chest", ChestBlock::new, p -> p.strength(2.5F));
    public static final Block BARREL = register("barrel", p -> p.strength(2.5F));
    public static final Block FLOWER_POT = register("flower_pot", p -> p.strength(0));
    public static final Block CAKE = register("cake", p -> p.strength(0.5F));
    public static final Block PLAYER_HEAD = register("player_head", p -> p.strength(1));
    public static final Block SKELETON_SKULL = register("skeleton_skull", p -> p.strength(1));
    /**
     * Minecraft's Blocks has one field per colour, such as WHITE_WOOL or RED_BED, rather than a
     * ColorSet looked up by DyeColor.
     */
    public static final ColorSet WOOL = new ColorSet("wool", Block::new, 0.8F);
    public static final ColorSet BED = new ColorSet("bed", BedBlock::new, 0.2F);

    /** One block of a kind per dye colour, as white_wool to black_wool. */
    public static final class ColorSet {
        private final Map<DyeColor, Block> blocks = new EnumMap<>(DyeColor.class);

        ColorSet(String kind, Function<BlockBehaviour.Properties, Block> factory, float strength) {
            for (DyeColor c : DyeColor.values()) blocks.put(c, register(c.getName() + "_" + kind, factory, p -> p.strength(strength)));
        }

        public Block pick(DyeColor color) { return blocks.get(color); }
    }

    private static Block register(String path, Function<BlockBehaviour.Properties, BlockBehaviour.Properties> setup) {
        return register(path, Block::new, setup);
    }

    private static Block register(String path, Function<BlockBehaviour.Properties, Block> factory,
                                  Function<BlockBehaviour.Properties, BlockBehaviour.Properties> setup) {
        Identifier id = Identifier.withDefaultNamespace(path);
        // Minecraft's Blocks.register puts the resource key into the properties with setId before
        // building the block; this stub never calls setId, so Properties.id stays null.
        Block block = Registry.register(BuiltInRegistries.BLOCK, ResourceKey.create(Registries.BLOCK, id),
                factory.apply(setup.apply(BlockBehaviour.Properties.of())));
        // Minecraft registers block items in Items, not here, and air has an item there too; this
        // stub adds a BlockItem for every block except air and liquids, including wall_torch and
        // bamboo_sapling, which have no item in vanilla.
        if (!block.properties().air && !block.properties().liquid) {
            Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties()));
        }
        return block;
    }

    private Blocks() {}
}
