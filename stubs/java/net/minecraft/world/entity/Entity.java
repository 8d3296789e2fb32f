// Stand-in for Minecraft's Entity: a thing in the world with a position, rotation, size, tags and a name.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike Minecraft's Entity, this has no movement or collision code, and discard only sets a flag
 * instead of taking the entity out of its level.
 */
public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private final Level level;
    private final int id = NEXT_ID.getAndIncrement();
    private final UUID uuid = UUID.randomUUID();
    private final Set<String> tags = new HashSet<>();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    public int tickCount;
    private double x, y, z;
    private float yRot, xRot, yHeadRot;
    private EntityDimensions dimensions;
    private Component customName;
    private boolean customNameVisible, invisible, noGravity, removed;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this::onSyncedDataUpdated);
        defineSynchedData(builder);
        this.entityData = builder.build();
        this.dimensions = type.getDimensions();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {}

    protected void addAdditionalSaveData(ValueOutput output) {}

    protected void readAdditionalSaveData(ValueInput input) {}

    public void tick() {
        tickCount++;
    }

    public Level level() { return level; }

    public EntityType<?> getType() { return type; }

    public RandomSource getRandom() { return random; }

    public int getId() { return id; }

    public UUID getUUID() { return uuid; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Vec3 position() { return new Vec3(x, y, z); }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public int getBlockX() { return blockPosition().getX(); }

    public int getBlockY() { return blockPosition().getY(); }

    public int getBlockZ() { return blockPosition().getZ(); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void snapTo(double x, double y, double z, float yaw, float pitch) {
        setPos(x, y, z);
        setYRot(yaw);
        setXRot(pitch);
        setYHeadRot(yaw);
    }

    public float getYRot() { return yRot; }

    public void setYRot(float yaw) { this.yRot = yaw; }

    public float getXRot() { return xRot; }

    public void setXRot(float pitch) { this.xRot = Math.max(-90, Math.min(90, pitch)); }

    public float getYHeadRot() { return yHeadRot; }

    public void setYHeadRot(float yaw) { this.yHeadRot = yaw; }

    public Direction getDirection() { return Direction.fromYRot(yRot); }

    public Vec3 getLookAngle() { return Vec3.directionFromRotation(xRot, yRot); }

    public Vec3 getEyePosition() { return position().add(0, dimensions.height() * 0.85, 0); }

    protected EntityDimensions getDefaultDimensions(Pose pose) { return type.getDimensions(); }

    /**
     * Always uses the standing pose, where Minecraft passes the entity's current pose.
     */
    public void refreshDimensions() { this.dimensions = getDefaultDimensions(Pose.STANDING); }

    public float getBbWidth() { return dimensions.width(); }

    public float getBbHeight() { return dimensions.height(); }

    public AABB getBoundingBox() {
        double half = dimensions.width() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + dimensions.height(), z + half);
    }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }

    public double distanceToSqr(Vec3 point) { return position().distanceToSqr(point); }

    /** The first block on the look ray within reach, passing through air (and fluids when asked to). */
    public HitResult pick(double reach, float partialTicks, boolean fluids) {
        Vec3 eye = getEyePosition();
        Vec3 look = getLookAngle();
        BlockPos last = BlockPos.containing(eye.x, eye.y, eye.z);
        // Samples the ray every 0.05 blocks and treats any non-air block as a full cube, unlike
        // Minecraft's clip against outline shapes.
        for (double d = 0; d <= reach; d += 0.05) {
            Vec3 at = eye.add(look.scale(d));
            BlockPos pos = BlockPos.containing(at.x, at.y, at.z);
            if (pos.equals(last) && d > 0) continue;
            var state = level.getBlockState(pos);
            boolean fluid = !state.getFluidState().isEmpty();
            if (!state.isAir() && (!fluid || fluids)) {
                // Minecraft reports the exact side struck; here it is the side facing the previous
                // cell, else UP.
                Direction face = Direction.UP;
                for (Direction dir : Direction.values()) {
                    if (pos.relative(dir).equals(last)) face = dir;
                }
                return new BlockHitResult(at, face, pos, false);
            }
            last = pos;
        }
        Vec3 end = eye.add(look.scale(reach));
        // A miss reports UP, not the face Minecraft derives from the look direction.
        return new BlockHitResult(end, Direction.UP, BlockPos.containing(end.x, end.y, end.z), true);
    }

    /**
     * Has no cap, unlike Minecraft's, which refuses new tags at 1024.
     */
    public boolean addTag(String tag) { return tags.add(tag); }

    public Set<String> entityTags() { return tags; }

    public void setCustomName(Component name) { this.customName = name; }

    public Component getCustomName() { return customName; }

    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    public boolean isCustomNameVisible() { return customNameVisible; }

    public Component getName() { return customName != null ? customName : type.getDescription(); }

    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    public boolean isInvisible() { return invisible; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    public boolean isNoGravity() { return noGravity; }

    public boolean isRemoved() { return removed; }

    public void discard() { this.removed = true; }

    public boolean isAlive() { return !removed; }

    public boolean isPushable() { return false; }

    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        // Always NEUTRAL; Minecraft uses the entity's own sound source and skips silent entities.
        level.playSound(null, x, y, z, sound, SoundSource.NEUTRAL, volume, pitch);
    }

    @Override
    public String toString() {
        return getName().getString() + " #" + id;
    }
}
