// Stand-in for Minecraft's Level: one flat world (bedrock at y -64, stone, dirt, grass with its top at
// y 63) under a sparse map of placed blocks, a clock, block entities and the entities in it.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import standin.Host;

public class Level {
    public static final int MIN_Y = -64;
    /** The grass layer; its top face is at y 63. */
    public static final int GROUND_Y = 62;

    private final Map<BlockPos, BlockState> placed = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final RandomSource random = RandomSource.create();
    private final DamageSources damageSources = new DamageSources();
    private int topY = GROUND_Y;
    protected long clock;

    private static BlockState terrain(int y) {
        if (y < MIN_Y) return Blocks.AIR.defaultBlockState();
        if (y == MIN_Y) return Blocks.BEDROCK.defaultBlockState();
        if (y < GROUND_Y - 3) return Blocks.STONE.defaultBlockState();
        if (y < GROUND_Y) return Blocks.DIRT.defaultBlockState();
        return y == GROUND_Y ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState s = placed.get(pos);
        return s != null ? s : terrain(pos.getY());
    }

    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /**
     * Flags are ignored and every call returns true with no neighbour updates, even when the state
     * is unchanged; Minecraft returns false when nothing changed.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockPos at = pos.immutable();
        placed.put(at, state);
        topY = Math.max(topY, at.getY());
        blockEntities.remove(at);
        BlockEntity be = state.getBlock().newBlockEntity(at, state);
        if (be != null) blockEntities.put(at, be);
        return true;
    }

    /**
     * Ignores moving and always leaves air, where Minecraft leaves the block's fluid in place, so
     * a waterlogged block becomes air here rather than water.
     */
    public boolean removeBlock(BlockPos pos, boolean moving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public boolean destroyBlock(BlockPos pos, boolean drops) {
        return destroyBlock(pos, drops, null);
    }

    /** Breaks the block; with drops, its block item falls where it stood. */
    public boolean destroyBlock(BlockPos pos, boolean drops, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir() || !state.getFluidState().isEmpty()) return false;
        // The drop is the block's own item found by the same id, not a loot table roll as in
        // Minecraft, and no break sound or particles occur.
        Item item = BuiltInRegistries.ITEM.getValue(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        if (drops && item != null) {
            addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.25, pos.getZ() + 0.5, new ItemStack(item)));
        }
        return true;
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public int getMinY() { return MIN_Y; }

    /** The first free position above the highest block that stops motion in that column. */
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        for (int y = topY; y >= MIN_Y; y--) {
            BlockState s = getBlockState(new BlockPos(pos.getX(), y, pos.getZ()));
            boolean blocks = !s.getCollisionShape(this, pos).isEmpty() || !s.getFluidState().isEmpty();
            if (blocks && !(type == Heightmap.Types.MOTION_BLOCKING_NO_LEAVES && s.is(BlockTags.LEAVES))) {
                return new BlockPos(pos.getX(), y + 1, pos.getZ());
            }
        }
        return new BlockPos(pos.getX(), MIN_Y, pos.getZ());
    }

    /** True when nothing but air stands above the position. */
    public boolean canSeeSky(BlockPos pos) {
        for (int y = pos.getY() + 1; y <= topY; y++) {
            if (!getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).isAir()) return false;
        }
        return true;
    }

    /** Open sky gives 15 by day and 4 by night; under a roof it is dark. */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        // Block light is never counted and the sky gives only these three values, so a torch does
        // not brighten anything, unlike Minecraft's graded light levels.
        return canSeeSky(pos) ? (isDarkOutside() ? 4 : 15) : 0;
    }

    public long getOverworldClockTime() { return clock; }

    public void setDayTime(long time) { this.clock = time; }

    /** Night runs from 13000 to 22999 of each 24000-tick day. */
    public boolean isDarkOutside() {
        long t = Math.floorMod(clock, 24_000L);
        return t >= 13_000 && t < 23_000;
    }

    /**
     * Fixed false, so this level always acts as a server one.
     */
    public boolean isClientSide() { return false; }

    public RandomSource getRandom() { return random; }

    public DamageSources damageSources() { return damageSources; }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        // Only hands a line of text to Host.print instead of sending the sound to nearby players,
        // and the excepted player is ignored.
        Host.print(String.format(Locale.ROOT, "[sound] %s at %.1f %.1f %.1f volume %.2f pitch %.2f",
                sound.location(), x, y, z, volume, pitch));
    }

    /**
     * Always adds and returns true, even for an entity already in the list, where Minecraft
     * refuses a duplicate UUID.
     */
    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        return true;
    }

    public Entity getEntity(UUID id) {
        for (Entity e : entities) if (!e.isRemoved() && e.getUUID().equals(id)) return e;
        return null;
    }

    public List<Entity> getAllEntities() { return entities; }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> kind, AABB box) {
        return getEntitiesOfClass(kind, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> kind, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            if (!e.isRemoved() && kind.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(kind.cast(e))) {
                out.add(kind.cast(e));
            }
        }
        return out;
    }

    /** One tick of the world: the clock moves on and every entity ticks; removed ones leave. */
    public void tick() {
        clock++;
        for (Entity e : new ArrayList<>(entities)) {
            if (!e.isRemoved()) e.tick();
        }
        entities.removeIf(Entity::isRemoved);
    }
}
