/*
 * Implements a persistent companion mob with a small cute form and a tall skinwalker form. Its
 * face, form, talking flag and crawling flag live in synced entity data, so the server decides
 * them and clients only render them. The server tick counts down the talk and face-hold timers,
 * picks idle faces and blinks for the cute form, and makes the skinwalker crawl under low
 * ceilings. A watcher mode replaces all of that with a short stare-and-vanish routine. Two
 * GeckoLib controllers turn the synced state into a looping body animation plus one-shot actions
 * triggered by name.
 */
package com.fenrivex.mochi.entity;

import com.fenrivex.mochi.registry.MochiRegistry;
import com.fenrivex.mochi.story.StoryDirector;
import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class MochiEntity extends PathfinderMob implements GeoEntity {
    /**
     * Holds an Expression ordinal; reads go through Expression.byId, so a bad value shows as
     * HAPPY.
     */
    private static final EntityDataAccessor<Integer> EXPRESSION = SynchedEntityData.defineId(
        MochiEntity.class,
        EntityDataSerializers.INT
    );
    /**
     * Holds a Form ordinal, decoded by Form.byId: 0 is cute, 1 is skinwalker.
     */
    private static final EntityDataAccessor<Integer> FORM = SynchedEntityData.defineId(MochiEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> TALKING = SynchedEntityData.defineId(
        MochiEntity.class,
        EntityDataSerializers.BOOLEAN
    );
    /**
     * Written only by the server tick; a change re-runs refreshDimensions on each side through
     * onSyncedDataUpdated.
     */
    private static final EntityDataAccessor<Boolean> CRAWLING = SynchedEntityData.defineId(
        MochiEntity.class,
        EntityDataSerializers.BOOLEAN
    );

    /**
     * Hitboxes chosen by getDefaultDimensions: cute is 0.6 by 0.6, the standing skinwalker is 0.9
     * wide and 2.8 tall, and crawling drops the height to 0.9.
     */
    private static final EntityDimensions CUTE_SIZE = EntityDimensions.scalable(0.6F, 0.6F);
    private static final EntityDimensions WALKER_SIZE = EntityDimensions.scalable(0.9F, 2.8F);
    private static final EntityDimensions CRAWL_SIZE = EntityDimensions.scalable(0.9F, 0.9F);

    public static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    public static final RawAnimation HOP = RawAnimation.begin().thenLoop("hop");
    public static final RawAnimation TALK = RawAnimation.begin().thenLoop("talk");
    public static final RawAnimation WALKER_IDLE = RawAnimation.begin().thenLoop("walker_idle");
    public static final RawAnimation WALKER_SPRINT = RawAnimation.begin().thenLoop("walker_sprint");
    public static final RawAnimation WALKER_CRAWL = RawAnimation.begin().thenLoop("walker_crawl");
    /**
     * The one-shot animations below play only when triggered on the "action" controller, under the
     * names registered in registerControllers.
     */
    public static final RawAnimation UNFOLD = RawAnimation.begin().thenPlay("unfold");
    public static final RawAnimation SCREAM = RawAnimation.begin().thenPlay("scream");
    public static final RawAnimation HEAD_TILT = RawAnimation.begin().thenPlay("head_tilt");
    public static final RawAnimation POP_OUT = RawAnimation.begin().thenPlay("pop_out");

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * talkTicks counts down to clearing TALKING; while expressionHoldTicks is above 0, idleFace
     * cannot replace the current face; blinkTimer counts ticks until the next blink.
     */
    private int talkTicks;
    private int expressionHoldTicks;
    private int blinkTimer = 60;
    /**
     * A null mineTarget means there is no mining order; mineTicks is the progress count since
     * orderMine.
     */
    private BlockPos mineTarget;
    private int mineTicks;

    private boolean staying;
    private ServerPlayer watching;

    public MochiEntity(EntityType<? extends MochiEntity> type, Level level) {
        super(type, level);
        // Together with removeWhenFarAway returning false, this keeps the mob from despawning with
        // distance.
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 40.0)
            .add(Attributes.MOVEMENT_SPEED, 0.3)
            .add(Attributes.FOLLOW_RANGE, 64.0)
            .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(EXPRESSION, Expression.HAPPY.ordinal());
        builder.define(FORM, Form.CUTE.ordinal());
        builder.define(TALKING, false);
        builder.define(CRAWLING, false);
    }

    // ===== mining =====

    public void orderMine(BlockPos pos) {
        // Clearing first removes the crack overlay of any earlier target before the target is
        // replaced.
        clearMine();
        // An immutable copy keeps the stored target from changing if the caller reuses a mutable
        // position.
        this.mineTarget = pos.immutable();
        this.mineTicks = 0;
        // A new mining order cancels any stay order.
        this.staying = false;
        triggerAnim("action", "head_tilt");
    }

    public BlockPos mineTarget() {
        return mineTarget;
    }

    public void clearMine() {
        if (mineTarget != null && level() instanceof ServerLevel sl) {
            // Progress -1 removes the crack overlay, which is keyed by this entity's id, so the
            // same id must be used here as when progress was shown.
            sl.destroyBlockProgress(this.getId(), mineTarget, -1);
        }
        mineTarget = null;
    }

    /** @return the new progress counter. */
    public int tickMine() {
        // Pre-increment, so the first call after orderMine returns 1.
        return ++mineTicks;
    }

    public void setStaying(boolean staying) {
        this.staying = staying;
        if (staying) {
            // Stops the current path at once; MochiFollowGoal also refuses to run while a cute mob
            // is staying.
            getNavigation().stop();
        }
    }

    public boolean isStaying() {
        return staying;
    }

    // ===== watcher =====

    /** Turns this into a motionless skinwalker that stares at the target until it comes close or time runs out. */
    public void makeWatcher(ServerPlayer target) {
        this.watching = target;
        // The tag sends tick into tickWatcher. FORM is set directly rather than through setForm,
        // so there is no speed change and no unfold animation, and dimensions must be refreshed
        // here by hand.
        this.addTag("mochi_watcher");
        this.setNoAi(true);
        this.entityData.set(FORM, Form.SKINWALKER.ordinal());
        this.refreshDimensions();
        // A hold of 100000 ticks keeps the grin far longer than the watcher's 18-second lifetime.
        setExpression(Expression.WIDE_SMILE, 100000);
    }

    private void tickWatcher() {
        ServerPlayer p = this.watching;
        // Vanishes when the player is gone or in another level, once the entity is older than 360
        // ticks (18 seconds), or when the player comes within 18 blocks (compared squared, 324).
        if (p == null || p.isRemoved() || p.level() != level() || tickCount > 20 * 18 || distanceToSqr(p) < 18.0 * 18.0) {
            discard();
            return;
        }
        double dx = p.getX() - getX();
        double dz = p.getZ() - getZ();
        // atan2 gives the angle from +X; subtracting 90 converts to Minecraft yaw, where 0 faces
        // +Z. For a player straight at +Z (dx 0, dz 5), atan2 is 90 degrees and the yaw is 0.
        float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
        setYRot(yaw);
        setYHeadRot(yaw);
        // Body yaw is set too, so the body turns along with the head and facing.
        yBodyRot = yaw;
    }

    public void talkFor(int ticks) {
        // Talks for at least 10 ticks and never shortens a running timer: with 50 ticks left,
        // talkFor(5) leaves 50.
        this.talkTicks = Math.max(this.talkTicks, Math.max(10, ticks));
        this.entityData.set(TALKING, true);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win: floating comes first, and mining at 1 outranks following at 2; the
        // look goals at 5 and 6 only drive the look control when no higher goal is using it.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new MochiMineGoal(this));
        this.goalSelector.addGoal(2, new MochiFollowGoal(this));
        this.goalSelector.addGoal(5, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.goalSelector.addGoal(6, new RandomLookAroundGoal(this));
    }

    public Expression getExpression() {
        return Expression.byId(this.entityData.get(EXPRESSION));
    }

    public void setExpression(Expression expression, int holdTicks) {
        this.entityData.set(EXPRESSION, expression.ordinal());
        // For holdTicks server ticks the cute form's idleFace leaves this face alone; the
        // skinwalker form never runs idleFace, so its face stays as set.
        this.expressionHoldTicks = holdTicks;
    }

    public Form getForm() {
        return Form.byId(this.entityData.get(FORM));
    }

    public void setForm(Form form) {
        this.entityData.set(FORM, form.ordinal());
        AttributeInstance speed = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            // Cute speed 0.3 equals the base value from createAttributes; the skinwalker moves at
            // 0.42.
            speed.setBaseValue(form == Form.SKINWALKER ? 0.42 : 0.3);
        }
        // Swaps the hitbox between CUTE_SIZE and WALKER_SIZE on the server; clients resize through
        // onSyncedDataUpdated.
        this.refreshDimensions();
        if (form == Form.SKINWALKER) {
            // Runs on every switch to skinwalker, including the setForm call made when the entity
            // is loaded from save.
            this.triggerAnim("action", "unfold");
        }
    }

    public boolean isTalking() {
        return this.entityData.get(TALKING);
    }

    public boolean isCrawling() {
        return this.entityData.get(CRAWLING);
    }

    public void startTalking(String line) {
        // Lasts 20 ticks plus 2 per character, capped at 200, and never shortens a running timer:
        // a 30-character line gives 80 ticks (4 seconds), and a line of 90 or more characters hits
        // the cap.
        this.talkTicks = Math.max(this.talkTicks, Math.min(200, 20 + line.length() * 2));
        this.entityData.set(TALKING, true);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // Clients learn of form and crawl changes only through sync, so the hitbox is rebuilt here
        // when those values arrive.
        if (FORM.equals(accessor) || CRAWLING.equals(accessor)) {
            this.refreshDimensions();
        }
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        // The crawl flag only matters for the skinwalker; the cute form always uses CUTE_SIZE.
        if (getForm() == Form.SKINWALKER) {
            return isCrawling() ? CRAWL_SIZE : WALKER_SIZE;
        }
        return CUTE_SIZE;
    }

    @Override
    public void tick() {
        super.tick();
        // All timers and face logic run only on the server; clients just display the synced
        // values.
        if (level().isClientSide()) {
            return;
        }
        // A watcher skips talking, faces and crawling entirely.
        if (entityTags().contains("mochi_watcher")) {
            tickWatcher();
            return;
        }
        // Decrements only while positive, and TALKING is cleared on the exact tick the count
        // reaches 0.
        if (this.talkTicks > 0 && --this.talkTicks == 0) {
            this.entityData.set(TALKING, false);
        }
        // While a hold runs, idleFace is skipped; once it ends, only the cute form falls back to
        // idle faces.
        if (this.expressionHoldTicks > 0) {
            this.expressionHoldTicks--;
        } else if (getForm() == Form.CUTE) {
            idleFace();
        }
        if (getForm() == Form.SKINWALKER) {
            // Checks the block two above the feet; any collision shape there sets crawling. The
            // flag is written only when it changes, so no sync is sent on unchanged ticks.
            BlockPos head = this.blockPosition().above(2);
            boolean ceiling = !level().getBlockState(head).getCollisionShape(level(), head).isEmpty();
            if (ceiling != isCrawling()) {
                this.entityData.set(CRAWLING, ceiling);
            }
        }
    }

    private void idleFace() {
        Expression current = getExpression();
        // While talking, the TALKING face overrides blinks and the night-dependent base face.
        if (this.isTalking()) {
            if (current != Expression.TALKING) {
                this.entityData.set(EXPRESSION, Expression.TALKING.ordinal());
            }
            return;
        }
        boolean night = level().isDarkOutside();
        // StoryDirector supplies the base face for day or night.
        Expression base = StoryDirector.idleFace(night);
        if (--this.blinkTimer <= 0) {
            // A blink is held for 3 ticks through expressionHoldTicks, so tick skips idleFace
            // until the hold ends; the next idleFace call then swaps BLINK back to the base face.
            this.entityData.set(EXPRESSION, Expression.BLINK.ordinal());
            // nextInt(80) yields 0 to 79, so the next blink comes 60 to 139 ticks later.
            this.blinkTimer = 60 + this.random.nextInt(80);
            this.expressionHoldTicks = 3;
        } else if (current != base && current != Expression.BLINK) {
            this.entityData.set(EXPRESSION, base.ordinal());
        } else if (current == Expression.BLINK) {
            this.entityData.set(EXPRESSION, base.ordinal());
        }
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only an empty-hand use on the cute form picks it up; anything else gets the default
        // handling.
        if (getForm() != Form.CUTE || !player.getItemInHand(hand).isEmpty()) {
            return super.mobInteract(player, hand);
        }
        if (!(level() instanceof ServerLevel) || !(player instanceof ServerPlayer sp)) {
            // The client reports SUCCESS without acting, and the pickup itself happens on the
            // server.
            return InteractionResult.SUCCESS;
        }
        ItemStack stack = new ItemStack(MochiRegistry.MOCHI_ITEM);
        if (!player.getInventory().add(stack)) {
            // When the inventory is full, the entity stays in the world and nothing is consumed.
            return InteractionResult.FAIL;
        }
        level().playSound(null, blockPosition(), SoundEvents.SLIME_SQUISH_SMALL, SoundSource.NEUTRAL, 0.8F, 1.6F);
        // StoryDirector is told of the pickup before the entity is removed.
        StoryDirector.onPickedUp(sp);
        discard();
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // This entity never takes damage, as both paths return false. A player hit on the
        // skinwalker gives the hitter Slowness III for 2 seconds.
        if (source.getEntity() instanceof Player hitter && getForm() == Form.SKINWALKER) {
            hitter.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 2), this);
            // Played at pitch 0.6 and volume 1; the hit is still refused by returning false.
            playSound(SoundEvents.WARDEN_HURT, 1.0F, 0.6F);
            return false;
        }
        if (source.getEntity() instanceof Player) {
            // A player's hit on the cute form shows BLUSH for 30 ticks; a hit from any other
            // source only returns false.
            setExpression(Expression.BLUSH, 30);
            playSound(SoundEvents.SLIME_SQUISH_SMALL, 1.0F, 1.8F);
        }
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean isPushable() {
        // Only the skinwalker can be shoved by collisions; the cute form stays put.
        return getForm() == Form.SKINWALKER;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only the form is written here; timers, mining target, stay flag and watched player are
        // not, so they start fresh after a reload.
        output.putInt("MochiForm", getForm().ordinal());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A missing key reads as 0, which is CUTE. Going through setForm reapplies speed and
        // hitbox for the loaded form.
        setForm(Form.byId(input.getIntOr("MochiForm", 0)));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(
            new AnimationController<>("body", 5, test -> {
                MochiEntity e = (MochiEntity) test.animatable();
                if (e.getForm() == Form.SKINWALKER) {
                    if (e.isCrawling()) {
                        return test.setAndContinue(WALKER_CRAWL);
                    }
                    return test.setAndContinue(test.isMoving() ? WALKER_SPRINT : WALKER_IDLE);
                }
                if (e.isTalking()) {
                    return test.setAndContinue(TALK);
                }
                return test.setAndContinue(test.isMoving() ? HOP : IDLE);
            })
        );
        controllers.add(
            new AnimationController<MochiEntity>("action", 0, test -> PlayState.STOP)
                .triggerableAnim("unfold", UNFOLD)
                .triggerableAnim("scream", SCREAM)
                .triggerableAnim("head_tilt", HEAD_TILT)
                .triggerableAnim("pop_out", POP_OUT)
        );
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
