/*
 * Runs a scripted delivery visit as a per-tick state machine on the server: setRoute supplies the
 * doorstep, box position and exit, and tick then steps through the Phase values in declared order.
 * Each phase counts its own ticks in phaseTicks, which next() resets, so every timing below is
 * measured from entry into the current phase. Speech and box placement are handed to StoryDirector
 * at fixed ticks. Two GeckoLib controllers split the visuals: "body" loops walk or idle from
 * actual movement, while "action" only plays the knock and wave clips when tick or mobInteract
 * trigger them by name.
 */
package com.fenrivex.mochi.entity;

import com.fenrivex.mochi.story.StoryDirector;
import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Parcel Pete: a delivery man who walks up to a doorstep, knocks, places a
 * gift box, says his lines, waves goodbye and walks off to his exit point,
 * where he despawns.
 */
public class ParcelPeteEntity extends PathfinderMob implements GeoEntity {

    /**
     * IDLE and WALK loop continuously for the body controller; KNOCK and WAVE play once and are
     * only started through triggerAnim.
     */
    public static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    public static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    public static final RawAnimation KNOCK = RawAnimation.begin().thenPlay("knock");
    public static final RawAnimation WAVE = RawAnimation.begin().thenPlay("wave");

    private enum Phase { ARRIVING, KNOCKING, TALKING, WAVING, LEAVING }

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    private Phase phase = Phase.ARRIVING;
    /**
     * phaseTicks restarts at each phase change; lifeTicks counts every server tick and only
     * matters for the unrouted timeout.
     */
    private int phaseTicks;
    private int lifeTicks;

    /**
     * All three stay null until setRoute; a null doorstep is what marks Pete as unrouted.
     */
    private BlockPos doorstep;
    private BlockPos boxPos;
    private Vec3 exit;

    public ParcelPeteEntity(EntityType<? extends ParcelPeteEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28);
    }

    /**
     * Must be called soon after spawning, because an unrouted Pete discards himself after 40
     * ticks; exit may be null, in which case LEAVING can only end by timeout.
     */
    public void setRoute(BlockPos doorstep, BlockPos boxPos, Vec3 exit) {
        this.doorstep = doorstep;
        this.boxPos = boxPos;
        this.exit = exit;
    }

    @Override
    public void tick() {
        super.tick();
        // Client copies stop after super.tick, so phases, sounds and story calls happen only on
        // the server.
        if (!(level() instanceof ServerLevel level)) return;
        lifeTicks++;
        if (doorstep == null) { // never routed — despawn shortly
            if (lifeTicks > 40) discard();
            return;
        }
        // Incremented before the switch, so the first tick of any phase sees 1.
        phaseTicks++;

        switch (phase) {
            case ARRIVING -> {
                // Re-issues the path on ticks 1, 21, 41 and so on, refreshing navigation once
                // every 20 ticks instead of every tick.
                if (phaseTicks % 20 == 1) {
                    getNavigation().moveTo(doorstep.getX() + 0.5, doorstep.getY(),
                            doorstep.getZ() + 0.5, 1.0);
                }
                // Squared block distance, so a doorstep offset of (1,0,1) gives 2 and counts as
                // arrived, while (1,1,1) gives 3 and does not.
                boolean there = blockPosition().distSqr(doorstep) <= 2.5;
                if (there || phaseTicks > 800) {
                    // After 800 ticks without arriving he is teleported to the doorstep centre,
                    // keeping his yaw and levelling pitch.
                    if (!there) snapTo(doorstep.getX() + 0.5, doorstep.getY(), doorstep.getZ() + 0.5,
                            getYRot(), 0F);
                    getNavigation().stop();
                    next(Phase.KNOCKING);
                    // The knock clip starts on the transition tick; the first rap sound follows
                    // one tick later, when phaseTicks is 1.
                    triggerAnim("action", "knock");
                }
            }
            case KNOCKING -> {
                // The knock: three raps on the door.
                if (phaseTicks == 1 || phaseTicks == 8 || phaseTicks == 15) {
                    level.playSound(null, doorstep, SoundEvents.WOODEN_DOOR_CLOSE,
                            SoundSource.NEUTRAL, 0.9F, 1.4F);
                }
                // Runs once, because next() resets the counter on the same tick.
                if (phaseTicks >= 30) {
                    StoryDirector.peteSpeaks(level, this, "pete.arrive");
                    StoryDirector.placeGiftBox(level, boxPos);
                    next(Phase.TALKING);
                }
            }
            case TALKING -> {
                if (phaseTicks >= 100) {
                    triggerAnim("action", "wave");
                    StoryDirector.peteSpeaks(level, this, "pete.leave");
                    next(Phase.WAVING);
                }
            }
            case WAVING -> {
                // Gives the wave 40 ticks before he turns to leave.
                if (phaseTicks >= 40) next(Phase.LEAVING);
            }
            case LEAVING -> {
                if (phaseTicks % 20 == 1 && exit != null) {
                    getNavigation().moveTo(exit.x, exit.y, exit.z, 1.0);
                }
                // 9.0 is 3 squared, so he vanishes within 3 blocks of the exit, or after 600 ticks
                // in LEAVING wherever he stands.
                boolean gone = exit != null && position().distanceToSqr(exit) < 9.0;
                if (gone || phaseTicks > 600) discard();
            }
        }
    }

    private void next(Phase phase) {
        this.phase = phase;
        this.phaseTicks = 0;
    }

    /**
     * Answers from the phase, not from motion, so it is true for the whole of ARRIVING and LEAVING
     * even while standing still.
     */
    public boolean isWalking() {
        return phase == Phase.ARRIVING || phase == Phase.LEAVING;
    }

    /** Right-clicking Pete makes him wave. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Works in any phase and for either hand, and does not change the phase.
        triggerAnim("action", "wave");
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false; // invulnerable
    }

    /**
     * Returning false keeps distance-based despawning from removing him mid-visit.
     */
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Phase, counters and route are not written, so none of the visit state is persisted here.
        super.addAdditionalSaveData(output);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 4 ticks between WALK and IDLE based on whether he is moving.
        controllers.add(new AnimationController<>("body", 4,
                test -> test.setAndContinue(test.isMoving() ? WALK : IDLE)));
        // Returns STOP so nothing plays until triggered; the names "knock" and "wave" must match
        // the strings passed to triggerAnim.
        controllers.add(new AnimationController<>("action", 0, test -> PlayState.STOP)
                .triggerableAnim("knock", KNOCK)
                .triggerableAnim("wave", WAVE));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        // Returns the single cache created when the entity was constructed.
        return geoCache;
    }
}
