package com.fenrivex.mochi.story;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.Filterable;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Builds the starter base, Owner #6's hut, Eli's house, the shrines,
 * the cap post and the keepsake room block by block, and hands out the
 * story's books and named items.
 */
public final class BaseBuilder {

    private BaseBuilder() {}

    // ----- layout, relative to the base origin -----

    /** The spot in front of the cabin door. */
    public static BlockPos doorstep(BlockPos anchor) {
        // The door is in the south wall at z 3, so z 5 lies on the path, which runs from z 4 to
        // 14.
        return anchor.offset(0, 0, 5);
    }

    /** Position of the box, south of the cabin. */
    public static BlockPos boxPos(BlockPos center) {
        // x 1, z 7 is right beside the path at x 0, four blocks south of the cabin's south wall.
        return center.offset(1, 0, 7);
    }

    /** Centre of the starter cabin. */
    public static BlockPos cabinCenter(BlockPos anchor) {
        // The cabin is built around the anchor itself, so its centre is the anchor.
        return anchor.offset(0, 0, 0);
    }

    /** The four torch spots beside the beds in the starter cabin. */
    public static List<BlockPos> bedTorches(BlockPos center) {
        // These torches sit at x -3, -1, 1 and 3 on the head row, one on each side of the bed
        // heads at x -2 and 2. Moving the beds means moving these.
        return List.of(
                center.offset(-3, 0, -2), center.offset(3, 0, -2),
                center.offset(-1, 0, -2), center.offset(1, 0, -2));
    }

    // ----- placement helpers -----

    /** Finds a real place to stand: starts at the heightmap (ignoring leaves)
     *  and walks down past air, bamboo, cactus, logs, leaves and non-solid
     *  blocks, stopping at fluid. */
    public static BlockPos surface(ServerLevel level, int x, int z) {
        BlockPos.MutableBlockPos cur = level
                .getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z))
                .mutable();
        // Stopping one above the minimum Y keeps below() from reading under the world floor.
        while (cur.getY() > level.getMinY() + 1) {
            BlockPos below = cur.below();
            BlockState state = level.getBlockState(below);
            if (!level.getFluidState(below).isEmpty()) break;   // fluid below: stop here
            // Any block without a collision shape counts as not land, so non-solid plants are
            // walked through.
            boolean notland = state.isAir()
                    || state.is(Blocks.BAMBOO) || state.is(Blocks.BAMBOO_SAPLING)
                    || state.is(Blocks.CACTUS)
                    || state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)
                    || state.getCollisionShape(level, below).isEmpty();
            // cur ends on top of the first solid block that is not a tree or bamboo, or just above
            // fluid.
            if (!notland) break;
            cur.move(Direction.DOWN);
        }
        return cur.immutable();
    }

    /** Carves a 3-wide dirt path along z, clearing the space above it
     *  and filling gaps beneath it. */
    public static void carvePath(ServerLevel level, BlockPos anchor, int zFrom, int zTo) {
        // If zFrom is greater than zTo, nothing is carved.
        for (int z = zFrom; z <= zTo; z++) {
            for (int x = -1; x <= 1; x++) {
                // Clear 6 blocks above the path.
                for (int y = 0; y <= 5; y++) {
                    set(level, anchor.offset(x, y, z), Blocks.AIR.defaultBlockState());
                }
                set(level, anchor.offset(x, -1, z), Blocks.DIRT_PATH.defaultBlockState());
                // Fill holes underfoot.
                for (int y = -2; y >= -6; y--) {
                    BlockPos p = anchor.offset(x, y, z);
                    BlockState state = level.getBlockState(p);
                    // Down to 6 below the anchor, air, fluid or anything without collision becomes
                    // dirt, so the path has solid ground beneath it.
                    if (state.isAir() || !level.getFluidState(p).isEmpty()
                            || state.getCollisionShape(level, p).isEmpty()) {
                        set(level, p, Blocks.DIRT.defaultBlockState());
                    }
                }
            }
        }
    }

    /** Searches in rings outward from the given column for land fit for a
     *  build site; falls back to the surface at the start. */
    public static BlockPos findLand(ServerLevel level, int originX, int originZ) {
        // This plain surface at the origin is returned without any goodLand check when no ring
        // succeeds.
        BlockPos fallback = surface(level, originX, originZ);
        for (int r = 0; r <= 128; r += 8) {
            // Ring 0 tests only the origin. Rings up to 64 try 8 angles and wider rings try 16.
            // That gives at most 1 + 8*8 + 8*16 = 193 candidates, each costing 40 surface walks in
            // goodLand.
            int steps = r == 0 ? 1 : (r <= 64 ? 8 : 16);
            for (int i = 0; i < steps; i++) {
                double angle = 2 * Math.PI * i / steps;
                // Example: r = 8 and i = 1 give an angle of pi/4, so both offsets are round(5.66)
                // = 6.
                int candidateX = originX + (int) Math.round(r * Math.cos(angle));
                int candidateZ = originZ + (int) Math.round(r * Math.sin(angle));
                BlockPos found = surface(level, candidateX, candidateZ);
                if (goodLand(level, found)) return found;
            }
        }
        return fallback;
    }

    /** True for ground a build can sit on: dry, flat-ish, mostly grass or
     *  dirt, not sand, ice, snow or bamboo, and not heavily covered. */
    private static boolean goodLand(ServerLevel level, BlockPos pos) {
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int weird = 0;
        int tall = 0;
        // The dx loop gives 5 columns and the dz loop gives 8 rows (-7, -2, 3 ... 28), so each
        // candidate takes 40 surface samples. The limits on weird and tall below are counts out of
        // those 40.
        for (int dx = -10; dx <= 10; dx += 5) {
            for (int dz = -7; dz <= 30; dz += 5) {
                BlockPos spot = surface(level, pos.getX() + dx, pos.getZ() + dz);
                if (!level.getFluidState(spot).isEmpty()
                        || !level.getFluidState(spot.below()).isEmpty()) return false;
                BlockPos hm = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spot);
                // If the no-leaves heightmap is more than 3 above the walked-down spot, something
                // tall stands there that surface walked past, such as trunks or bamboo. The sample
                // is then treated as bamboo, which rejects the whole site.
                BlockState under = hm.getY() > spot.getY() + 3
                        ? Blocks.BAMBOO.defaultBlockState()
                        : level.getBlockState(spot.below());
                if (under.is(Blocks.BAMBOO) || under.is(Blocks.SAND)
                        || under.is(Blocks.RED_SAND) || under.is(Blocks.ICE)
                        || under.is(Blocks.SNOW_BLOCK)) return false;
                if (!under.is(Blocks.GRASS_BLOCK) && !under.is(Blocks.DIRT)
                        && !under.is(Blocks.COARSE_DIRT) && !under.is(Blocks.PODZOL)) weird++;
                // tall counts samples where the full heightmap, leaves included, is more than 2
                // above the ground, meaning there is cover overhead.
                if (level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, spot)
                        .getY() > spot.getY() + 2) tall++;
                minY = Math.min(minY, spot.getY());
                maxY = Math.max(maxY, spot.getY());
            }
        }
        // A site passes only if sample heights differ by at most 3, no more than 3 samples are on
        // ground other than grass, dirt, coarse dirt or podzol, and no more than 6 are covered.
        return maxY - minY <= 3 && weird <= 3 && tall <= 6;
    }

    public static Block pinkWool() {
        return Blocks.WOOL.pick(DyeColor.PINK);
    }

    private static Block bed(DyeColor color) {
        return Blocks.BED.pick(color);
    }

    private static void set(ServerLevel level, BlockPos pos, BlockState state) {
        // Flag 3: update neighbours and send to clients.
        level.setBlock(pos, state, 3);
    }

    private static void fill(ServerLevel level, BlockPos a, BlockPos b, BlockState state) {
        // betweenClosed yields one reused mutable cursor, so each position is made immutable
        // before it is passed on.
        for (BlockPos p : BlockPos.betweenClosed(a, b)) {
            set(level, p.immutable(), state);
        }
    }

    /**
     * The starter base: a clearing is carved, then a plank cabin with a
     * floor, walls, a roof, windows, a door, two beds, torches and a
     * stocked chest, plus a path, a flower bed and a barrel post.
     */
    public static void buildStarterBase(ServerLevel level, BlockPos anchor) {
        // The cabin spans x -4 to 4 and z -3 to 3 around the anchor. doorstep, boxPos and
        // bedTorches rely on these sizes.
        int halfX = 4, halfZ = 3;

        // Clear air and lay grass over the clearing.
        for (int x = -(halfX + 6); x <= halfX + 6; x++) {
            // The clearing covers x -10 to 10 and z -7 to 15, with ten layers of air. This puts
            // the flower bed (x up to 10) and the path (z up to 14) on fresh grass.
            for (int z = -(halfZ + 4); z <= halfZ + 12; z++) {
                BlockPos top = anchor.offset(x, 0, z);
                fill(level, top, top.offset(0, 9, 0), Blocks.AIR.defaultBlockState());
                set(level, anchor.offset(x, -1, z), Blocks.GRASS_BLOCK.defaultBlockState());
                // Only air or fluid is replaced with dirt, down to 4 below the anchor, so existing
                // ground is kept.
                for (int y = -2; y >= -4; y--) {
                    BlockPos p = anchor.offset(x, y, z);
                    if (level.getBlockState(p).isAir()
                            || !level.getFluidState(p).isEmpty()) {
                        set(level, p, Blocks.DIRT.defaultBlockState());
                    }
                }
            }
        }

        BlockState wall = Blocks.OAK_PLANKS.defaultBlockState();
        BlockState pillar = Blocks.SPRUCE_LOG.defaultBlockState();
        BlockState window = Blocks.GLASS_PANE.defaultBlockState();

        fill(level, anchor.offset(-halfX, -1, -halfZ),
                anchor.offset(halfX, -1, halfZ), Blocks.SPRUCE_PLANKS.defaultBlockState());

        // Walls: 4 tall.
        for (int y = 0; y <= 3; y++) {
            for (int x = -halfX; x <= halfX; x++) {
                set(level, anchor.offset(x, y, -halfZ), wall);
                set(level, anchor.offset(x, y, halfZ), wall);
            }
            // Corner posts are set after the plank walls in each layer, so the logs overwrite the
            // corner planks.
            for (int z = -halfZ; z <= halfZ; z++) {
                set(level, anchor.offset(-halfX, y, z), wall);
                set(level, anchor.offset(halfX, y, z), wall);
            }
            // Corner posts
            for (int[] s : new int[][]{{-halfX, -halfZ}, {halfX, -halfZ},
                                        {-halfX, halfZ}, {halfX, halfZ}}) {
                set(level, anchor.offset(s[0], y, s[1]), pillar);
            }
        }

        // Stepped roof, narrowing toward the top.
        fill(level, anchor.offset(-halfX - 1, 4, -halfZ - 1),
                anchor.offset(halfX + 1, 4, halfZ + 1),
                Blocks.SPRUCE_PLANKS.defaultBlockState());
        // Layer 4 overhangs the walls by one on every side (11 by 9). Layer 5 covers x -4 to 4 but
        // only z -2 to 2, and the slab ridge covers x -3 to 3, z -1 to 1.
        fill(level, anchor.offset(-halfX, 5, -halfZ + 1),
                anchor.offset(halfX, 5, halfZ - 1),
                Blocks.SPRUCE_PLANKS.defaultBlockState());
        // Slab ridge on top.
        fill(level, anchor.offset(-halfX + 1, 6, -1),
                anchor.offset(halfX - 1, 6, 1),
                Blocks.SPRUCE_SLAB.defaultBlockState());

        // Windows on the north, south and side walls.
        for (BlockPos p : List.of(
                anchor.offset(-2, 1, halfZ), anchor.offset(2, 1, halfZ),
                anchor.offset(-2, 1, -halfZ), anchor.offset(2, 1, -halfZ),
                anchor.offset(-halfX, 1, 0), anchor.offset(halfX, 1, 0))) {
            set(level, p, window);
        }

        // Door — south wall, centered.
        BlockState doorBottom = Blocks.OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, Direction.SOUTH);
        set(level, anchor.offset(0, 0, halfZ),
                doorBottom.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        set(level, anchor.offset(0, 1, halfZ),
                doorBottom.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));

        // Two beds, heads toward the north wall.
        placeBed(level, anchor.offset(-2, 0, -1), bed(DyeColor.RED));
        // Each foot is at z -1 and each head at z -2, against the north wall. bedTorches flanks
        // each head.
        placeBed(level, anchor.offset(2, 0, -1), bed(DyeColor.LIGHT_BLUE));

        // Torches beside the beds.
        for (BlockPos p : bedTorches(anchor)) {
            set(level, p, Blocks.TORCH.defaultBlockState());
        }

        // Crafting table and furnace.
        set(level, anchor.offset(-3, 0, 2), Blocks.CRAFTING_TABLE.defaultBlockState());
        set(level, anchor.offset(-3, 0, 1),
                Blocks.FURNACE.defaultBlockState().setValue(FurnaceBlock.FACING, Direction.EAST));

        // The eight stacks fill slots 0 to 7 in list order.
        BlockPos storage = anchor.offset(3, 0, 2);
        set(level, storage,
                Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.WEST));
        fillChest(level, storage, List.of(
                new ItemStack(Items.BREAD, 16),
                new ItemStack(Items.TORCH, 16),
                new ItemStack(Items.STONE_PICKAXE),
                new ItemStack(Items.STONE_AXE),
                new ItemStack(Items.STONE_SWORD),
                new ItemStack(Items.OAK_LOG, 16),
                new ItemStack(Items.APPLE, 6),
                new ItemStack(Items.COAL, 8)));

        // A flower pot next to the chest.
        set(level, anchor.offset(3, 0, 1), Blocks.FLOWER_POT.defaultBlockState());

        // A hanging lantern in the middle of the cabin.
        set(level, anchor.offset(0, 3, 0),
                Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));

        // Path to the front door.
        for (int z = halfZ + 1; z <= halfZ + 11; z++) {
            set(level, anchor.offset(0, -1, z), Blocks.DIRT_PATH.defaultBlockState());
        }

        // And a tiny fenced flower bed east of the cabin.
        for (int x = 6; x <= 10; x++) {
            for (int z = -2; z <= 2; z++) {
                boolean edge = (x == 6 || x == 10 || z == -2 || z == 2);
                if (edge) {
                    set(level, anchor.offset(x, 0, z), Blocks.OAK_FENCE.defaultBlockState());
                } else {
                    // Inner cells x 7 to 9, z -1 to 1 pick a flower by floorMod(7x + 3z, 5), which
                    // stays in range for negative z. Example: x 7, z -1 gives 46, index 1, which
                    // is a dandelion.
                    Block[] flowers = {Blocks.POPPY, Blocks.DANDELION, Blocks.ALLIUM,
                            Blocks.CORNFLOWER, Blocks.PINK_TULIP};
                    set(level, anchor.offset(x, 0, z),
                            flowers[Math.floorMod(x * 7 + z * 3, flowers.length)]
                                    .defaultBlockState());
                }
            }
        }

        // A fence post with a barrel on it.
        set(level, anchor.offset(2, 0, halfZ + 4), Blocks.OAK_FENCE.defaultBlockState());
        set(level, anchor.offset(2, 1, halfZ + 4), Blocks.BARREL.defaultBlockState());
    }

    /**
     * FACING north puts the head one block north of the foot. Both halves are set explicitly
     * because setBlock places only the state it is given.
     */
    private static void placeBed(ServerLevel level, BlockPos foot, Block bed) {
        BlockState base = bed.defaultBlockState()
                .setValue(BedBlock.FACING, Direction.NORTH);
        set(level, foot, base.setValue(BedBlock.PART, BedPart.FOOT));
        set(level, foot.north(), base.setValue(BedBlock.PART, BedPart.HEAD));
    }

    /**
     * If no chest block entity is at pos, nothing is stored and no error is raised. Items beyond
     * the container size are left out.
     */
    private static void fillChest(ServerLevel level, BlockPos pos, List<ItemStack> items) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof ChestBlockEntity chest) {
            for (int i = 0; i < items.size() && i < chest.getContainerSize(); i++) {
                chest.setItem(i, items.get(i));
            }
            // setChanged marks the block entity so the new contents are saved.
            chest.setChanged();
        }
    }

    // ----- items the story hands out -----

    public static ItemStack book(String title, List<String> pages) {
        ItemStack stack = new ItemStack(Items.WRITTEN_BOOK);
        List<Filterable<Component>> content = new ArrayList<>();
        for (String p : pages) {
            content.add(Filterable.passThrough(
                    Component.literal(p)));
        }
        // The author is fixed as "Mochi" and generation 0 marks an original. Pages are literal
        // text, passed through unfiltered.
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough(title),
                "Mochi", 0, content, true));
        return stack;
    }

    /**
     * This sets the name on the given stack and returns that same stack, so a new ItemStack can be
     * wrapped inline.
     */
    public static ItemStack named(ItemStack stack, String name) {
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return stack;
    }

    // ----- plaques -----

    /** An invisible, invulnerable armor stand that shows the text as a
     *  floating name. */
    public static void label(ServerLevel level, double x, double y, double z, String text) {
        // Every call spawns another stand, so two calls at one spot show two labels.
        ArmorStand stand = new ArmorStand(level, x, y, z);
        stand.setInvisible(true);
        // With no gravity, the name stays at the given height instead of falling.
        stand.setNoGravity(true);
        stand.setPermanentlyInvulnerable(true);
        stand.setCustomName(Component.literal(text));
        stand.setCustomNameVisible(true);
        level.addFreshEntity(stand);
    }

    // ----- Owner #6's hut -----

    /**
     * A ruined hut: coarse dirt floor, gappy walls of cobblestone and
     * mossy cobblestone, a doorway, a white bed, cobwebs, a pink wool
     * block, and a chest holding named rotten flesh, the given book and a
     * name tag. A floating label marks it.
     */
    public static void buildOwnerSix(ServerLevel level, BlockPos anchor, ItemStack note) {
        int size = 3;
        BlockState cobble = Blocks.COBBLESTONE.defaultBlockState();
        BlockState mossy = Blocks.MOSSY_COBBLESTONE.defaultBlockState();
        // Gaps, stone choice and cobwebs come from the level's random source, so they differ on
        // every build.
        RandomSource r = level.getRandom();

        // Clear air and lay coarse dirt.
        fill(level, anchor.offset(-size, 0, -size),
                anchor.offset(size, 5, size), Blocks.AIR.defaultBlockState());
        fill(level, anchor.offset(-size, -1, -size),
                anchor.offset(size, -1, size), Blocks.COARSE_DIRT.defaultBlockState());

        // Walls: random mix of cobblestone and mossy cobblestone.
        for (int y = 0; y <= 2; y++) {
            for (int i = -size; i <= size; i++) {
                for (BlockPos p : List.of(anchor.offset(i, y, -size), anchor.offset(i, y, size),
                        anchor.offset(-size, y, i), anchor.offset(size, y, i))) {
                    // Corner positions appear twice per layer, so each corner gets two draws. A
                    // skipped spot stays air from the clearing above.
                    if (r.nextFloat() < 0.18F) continue;  // gaps
                    set(level, p, r.nextBoolean() ? cobble : mossy);
                }
            }
        }

        // Doorway.
        set(level, anchor.offset(0, 0, size), Blocks.AIR.defaultBlockState());
        set(level, anchor.offset(0, 1, size), Blocks.AIR.defaultBlockState());

        // One white bed.
        placeBed(level, anchor.offset(-1, 0, -1), bed(DyeColor.WHITE));

        // Scattered cobwebs and a pink wool block.
        for (int i = 0; i < 6; i++) {
            set(level, anchor.offset(r.nextInt(5) - 2, r.nextInt(3), r.nextInt(5) - 2),
                    Blocks.COBWEB.defaultBlockState());
        }
        set(level, anchor.offset(1, 0, -2), pinkWool().defaultBlockState());

        // The chest with the dated rotten flesh, the book and the name tag.
        BlockPos chest = anchor.offset(2, 0, 2);
        set(level, chest, Blocks.CHEST.defaultBlockState()
                .setValue(ChestBlock.FACING, Direction.WEST));
        // The pink wool block and this chest are set after the cobwebs, so a web landing on either
        // spot is overwritten.
        fillChest(level, chest, List.of(
                named(new ItemStack(Items.ROTTEN_FLESH), "March 3"),
                named(new ItemStack(Items.ROTTEN_FLESH), "March 4"),
                named(new ItemStack(Items.ROTTEN_FLESH), "March 5"),
                named(new ItemStack(Items.ROTTEN_FLESH), "the day he tried to leave"),
                note,
                named(new ItemStack(Items.NAME_TAG), "MINE")));
        // The label floats one block south of the doorway, outside the wall at z + 3.
        label(level, anchor.getX() + 0.5, anchor.getY() + 0.2, anchor.getZ() + size + 1.5,
                "Owner #6");
    }

    // ----- Eli's little house -----

    /**
     * Eli's house: a podzol floor, gappy walls of mostly pink wool with
     * some mossy cobblestone, a patchy pink wool roof, a doorway, a pink
     * bed, cobwebs, and a chest with the given book and a cake. A
     * floating label hangs by the door.
     */
    public static void buildEliHouse(ServerLevel level, BlockPos anchor, ItemStack book) {
        // With size 4, the walls stand at -4 and 4 around a 7 by 7 inside. The roof at y 4 spans
        // the full 9 by 9.
        int size = 4;
        RandomSource r = level.getRandom();

        // Clear air and lay podzol.
        fill(level, anchor.offset(-size, 0, -size), anchor.offset(size, 6, size),
                Blocks.AIR.defaultBlockState());
        fill(level, anchor.offset(-size, -1, -size), anchor.offset(size, -1, size),
                Blocks.PODZOL.defaultBlockState());

        // Walls: 4 tall, mostly pink wool, some mossy cobblestone.
        for (int y = 0; y <= 3; y++) {
            for (int i = -size; i <= size; i++) {
                for (BlockPos p : List.of(anchor.offset(i, y, -size), anchor.offset(i, y, size),
                        anchor.offset(-size, y, i), anchor.offset(size, y, i))) {
                    // 12% of wall spots are left as gaps. Of the blocks placed, 70% are pink wool
                    // and the rest mossy cobblestone.
                    if (r.nextFloat() < 0.12F) continue;  // gaps
                    set(level, p, r.nextFloat() < 0.7F
                            ? pinkWool().defaultBlockState() : Blocks.MOSSY_COBBLESTONE.defaultBlockState());
                }
            }
        }
        // Flat, patchy pink wool roof.
        for (int x = -size; x <= size; x++) {
            for (int z = -size; z <= size; z++) {
                // Each roof cell, including those over the walls, gets wool with probability 0.6.
                if (r.nextFloat() < 0.6F) {
                    set(level, anchor.offset(x, 4, z), pinkWool().defaultBlockState());
                }
            }
        }
        // Doorway on the south side.
        set(level, anchor.offset(0, 0, size), Blocks.AIR.defaultBlockState());
        set(level, anchor.offset(0, 1, size), Blocks.AIR.defaultBlockState());

        // A pink bed.
        placeBed(level, anchor.offset(-2, 0, -2), bed(DyeColor.PINK));

        // The chest with the book and the cake, in a corner.
        BlockPos chest = anchor.offset(2, 0, -3);
        set(level, chest, Blocks.CHEST.defaultBlockState()
                .setValue(ChestBlock.FACING, Direction.SOUTH));
        // The chest at z -3 stands against the north wall and faces south into the room.
        fillChest(level, chest, List.of(
                book,
                named(new ItemStack(Items.CAKE), "for when you come back")));

        // Scattered cobwebs. A web that lands on the chest is left out, so the chest keeps its book
        // and cake.
        for (int i = 0; i < 8; i++) {
            BlockPos web = anchor.offset(r.nextInt(7) - 3, r.nextInt(4), r.nextInt(7) - 3);
            if (!web.equals(chest)) {
                set(level, web, Blocks.COBWEB.defaultBlockState());
            }
        }
        // Floating label by the door.
        label(level, anchor.getX() + 0.5, anchor.getY() + 0.2, anchor.getZ() + size + 1.5,
                "you said you'd come back");
    }

    // ----- shrines -----

    /**
     * One of three pink wool shrines with player heads, chosen by the
     * index modulo 3: a heart, a small hut, or a pillar ringed with
     * redstone torches.
     */
    public static void buildShrine(ServerLevel level, BlockPos anchor, int shrineIndex) {
        BlockState pink = pinkWool().defaultBlockState();
        BlockState player = Blocks.PLAYER_HEAD.defaultBlockState();

        // floorMod keeps negative indices in 0 to 2; for example, -1 selects the pillar.
        switch (Math.floorMod(shrineIndex, 3)) {
            case 0 -> { // a heart
                String[] rows = {
                    ".XX.XX.",
                    "XXXXXXX",
                    "XXXXXXX",
                    ".XXXXX.",
                    "..XXX..",
                    "...X...",
                };
                // Row 0 is the top: row y goes to height rows.length - y, putting the tip at 1 and
                // the lobes at 6. x - 3 centres the 7 columns on the anchor, and the heart is one
                // block thick in the z = 0 plane.
                for (int y = 0; y < rows.length; y++) {
                    for (int x = 0; x < 7; x++) {
                        if (rows[y].charAt(x) == 'X') {
                            set(level, anchor.offset(x - 3, rows.length - y, 0), pink);
                        }
                    }
                }
                // Two player heads on top of the lobes.
                set(level, anchor.offset(-2, rows.length + 1, 0), player);
                set(level, anchor.offset(2, rows.length + 1, 0), player);
            }
            case 1 -> { // a little hut
                // The hut's walls run from -2 to 2 and y 0 to 3. Its inside is not cleared first.
                for (int y = 0; y <= 3; y++) {
                    for (int i = -2; i <= 2; i++) {
                        for (BlockPos p : List.of(anchor.offset(i, y, -2), anchor.offset(i, y, 2),
                                anchor.offset(-2, y, i), anchor.offset(2, y, i))) {
                            set(level, p, pink);
                        }
                    }
                }
                fill(level, anchor.offset(-2, 4, -2), anchor.offset(2, 4, 2),
                        pink);
                // Door on the south.
                set(level, anchor.offset(0, 0, 2), Blocks.AIR.defaultBlockState());
                set(level, anchor.offset(0, 1, 2), Blocks.AIR.defaultBlockState());
                set(level, anchor.offset(-1, 0, -1), player);
                set(level, anchor.offset(1, 0, -1), player);
                set(level, anchor.offset(0, 0, 0), Blocks.TORCH.defaultBlockState());
            }
            default -> { // a pillar
                // Pillar of pink wool three high with a player head on top.
                fill(level, anchor, anchor.offset(0, 2, 0), pink);
                set(level, anchor.offset(0, 3, 0), player);
                // Eight redstone torches in a ring around the base.
                for (int i = 0; i < 8; i++) {
                    // Example: i = 1 is 45 degrees, giving offsets round(2.12) = 2 and 2. Each
                    // torch goes on the surface of its own column, so the ring follows the
                    // terrain.
                    double a = 2 * Math.PI * i / 8.0;
                    BlockPos torch = surface(level, anchor.getX() + (int) Math.round(3.0 * Math.cos(a)),
                            anchor.getZ() + (int) Math.round(3.0 * Math.sin(a)));
                    set(level, torch, Blocks.REDSTONE_TORCH.defaultBlockState());
                }
            }
        }
    }

    // ----- Pete's cap -----

    /**
     * A fence post in the yard with an invisible armor stand on it
     * wearing a named leather helmet.
     */
    public static void placeCap(ServerLevel level, BlockPos anchor) {
        // The peg is at x -3, z 9, west of the path at x 0, which runs from z 4 to 14.
        BlockPos peg = anchor.offset(-3, 0, 9);
        set(level, peg, Blocks.OAK_FENCE.defaultBlockState());
        // The stand is centred on the fence, 0.1 above its base. With no gravity, it stays there.
        ArmorStand stand = new ArmorStand(level, peg.getX() + 0.5, peg.getY() + 0.1, peg.getZ() + 0.5);
        stand.setInvisible(true);
        stand.setNoGravity(true);
        stand.setPermanentlyInvulnerable(true);
        // A leather helmet stands in for the cap.
        stand.setItemSlot(EquipmentSlot.HEAD,
                named(new ItemStack(Items.LEATHER_HELMET), "Pete's Cap"));
        level.addFreshEntity(stand);
    }

    // ----- the keepsake room -----

    /** The x-offsets of the eight jars in the keepsake room: the six old
     *  owners first, then the two names passed to the room builder. */
    public static final int[] JAR_X = {-7, -5, -3, -1, 1, 3, 5, 7};
    /**
     * The six old owners fill jars 0 to 5. JAR_X must keep at least two more entries, because
     * indices 6 and 7 are used for the two names.
     */
    public static final String[] OLD_OWNERS = {
            "Eli", "Owner #2", "Owner #3", "Owner #4", "Owner #5", "Owner #6"};

    /** The spot inside jar {@code n}. */
    public static BlockPos jarInside(BlockPos nook, int n) {
        // n must be 0 to 7; any other value throws ArrayIndexOutOfBoundsException. The inside of
        // jar n is at height 1 in row z -3, behind the glass front at z -2.
        return nook.offset(JAR_X[n], 1, -3);
    }

    /**
     * The keepsake room: a closed pink wool box with a row of glass jars
     * along the north side, a skull in each of the six old owners' jars,
     * floating name labels in front of all eight jars, three hanging
     * lanterns and a cake.
     */
    public static void buildKeepsakeRoom(ServerLevel level, BlockPos nook, String finnName, String andrewName) {
        BlockState pink = pinkWool().defaultBlockState();
        BlockState glass = Blocks.GLASS.defaultBlockState();

        // The shell: a solid 19x9, 6-high pink box, hollowed out inside.
        fill(level, nook.offset(-9, 0, -4), nook.offset(9, 5, 4), pink);
        // The hollow is x -8 to 8, y 1 to 4 and z -3 to 3. This leaves a one-block shell with no
        // opening.
        fill(level, nook.offset(-8, 1, -3), nook.offset(8, 4, 3), Blocks.AIR.defaultBlockState());

        // The jar wall: a glass front, a glass top row, and glass dividers.
        fill(level, nook.offset(-8, 1, -2), nook.offset(8, 3, -2), glass);
        // This glass row at y 3 caps the jars, and the front at z -2 covers y 1 to 3.
        fill(level, nook.offset(-8, 3, -3), nook.offset(8, 3, -3), glass);
        // Glass dividers at even x from -8 to 8 separate one-block jars at the odd JAR_X offsets.
        // For example, the jar at -7 lies between the dividers at -8 and -6.
        for (int x = -8; x <= 8; x += 2) {
            fill(level, nook.offset(x, 1, -3), nook.offset(x, 2, -3), glass);
        }

        // Skulls in the jars, names in front of them.
        for (int i = 0; i < OLD_OWNERS.length; i++) {
            set(level, jarInside(nook, i), Blocks.SKELETON_SKULL.defaultBlockState());
            // Labels float over z -1, one block in front of the glass front at z -2.
            label(level, nook.getX() + JAR_X[i] + 0.5, nook.getY() + 0.6,
                    nook.getZ() - 1 + 0.5, OLD_OWNERS[i]);
        }
        // Jars 6 and 7 get only a label and no skull.
        label(level, nook.getX() + JAR_X[6] + 0.5, nook.getY() + 0.6,
                nook.getZ() - 1 + 0.5, finnName);
        label(level, nook.getX() + JAR_X[7] + 0.5, nook.getY() + 0.6,
                nook.getZ() - 1 + 0.5, andrewName);

        // Three hanging lanterns across the room.
        for (int x : new int[]{-6, 0, 6}) {
            set(level, nook.offset(x, 4, 1),
                    Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }

        // And a cake in the room.
        set(level, nook.offset(0, 1, 2), Blocks.CAKE.defaultBlockState());
    }

    /** Block id fragments that count as player-built. */
    private static final String[] BUILT = {
            "planks", "cobblestone", "glass", "brick", "door", "fence",
            "torch", "crafting_table", "furnace", "stairs", "slab",
            "lantern", "barrel", "flower_pot", "trapdoor", "_wool",
            "bookshelf", "ladder", "chest"};

    /** Heuristic: does this look like a player's construction? Beds,
     *  pink wool and mossy blocks don't count. */
    public static boolean isBuilt(BlockState state) {
        if (state.isAir()) return false;
        // Beds and pink wool are rejected before the BUILT list is checked, even though "_wool" is
        // in that list.
        if (state.getBlock() instanceof BedBlock || state.is(pinkWool())) return false;
        String id = BuiltInRegistries.BLOCK
                .getKey(state.getBlock()).getPath();
        // The mossy check must come before the loop, or mossy cobblestone would match
        // "cobblestone".
        if (id.contains("mossy")) return false;
        // Matching is by substring of the registry path and the first hit wins. So "torch" also
        // matches redstone_torch, and "door" also matches trapdoor.
        for (String sign : BUILT) {
            if (id.contains(sign)) return true;
        }
        return false;
    }
}
