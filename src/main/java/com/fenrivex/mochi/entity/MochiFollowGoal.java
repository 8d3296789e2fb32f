/*
 * Drives the mob toward whatever player StoryDirector.chooseTarget returns, holding both the move
 * and look controls while it runs. canUse picks a fresh target each time it is checked and starts
 * only beyond a keep distance. The goal then runs until the mob is within a smaller near distance,
 * the target dies or changes level, or a cute mob is told to stay. The look is set every tick,
 * while the path is recomputed every 10 ticks.
 */
package com.fenrivex.mochi.entity;

import com.fenrivex.mochi.story.StoryDirector;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;

/** Follows the player chosen by the story director. */
public class MochiFollowGoal extends Goal {
    private final MochiEntity mochi;
    private ServerPlayer target;
    private int repathTicks;

    public MochiFollowGoal(MochiEntity mochi) {
        this.mochi = mochi;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!(mochi.level() instanceof ServerLevel level)) {
            return false;
        }
        if (mochi.isStaying() && mochi.getForm() == Form.CUTE) {
            return false;
        }
        target = StoryDirector.chooseTarget(level, mochi);
        if (target == null) {
            return false;
        }
        // Starts beyond 2 blocks (skinwalker) or 3.5 (cute) but stops only inside 1.2 or 2.5, so
        // the goal does not start and stop over and over at one distance.
        double keep = mochi.getForm() == Form.SKINWALKER ? 2.0D : 3.5D;
        return mochi.distanceToSqr(target) > keep * keep;
    }

    @Override
    public boolean canContinueToUse() {
        if (target == null || !target.isAlive() || target.level() != mochi.level()) {
            return false;
        }
        // A stay order stops the cute form mid-walk too.
        if (mochi.isStaying() && mochi.getForm() == Form.CUTE) {
            return false;
        }
        double near = mochi.getForm() == Form.SKINWALKER ? 1.2D : 2.5D;
        return mochi.distanceToSqr(target) > near * near;
    }

    @Override
    public void start() {
        repathTicks = 0;
    }

    @Override
    public void stop() {
        target = null;
        mochi.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        if (target == null) {
            return;
        }
        mochi.getLookControl().setLookAt(target, 30.0F, 30.0F);
        // repathTicks starts at 0, so the first tick paths at once; after that, every 10 ticks.
        if (--repathTicks > 0) {
            return;
        }
        repathTicks = 10;
        boolean monster = mochi.getForm() == Form.SKINWALKER;
        double dist = mochi.distanceToSqr(target);
        // The cute form teleports next to the target instead of walking when it is far away.
        if (!monster && dist > 24.0D * 24.0D) {
            // Beyond 24 blocks (576 squared), the cute form is placed 1.5 blocks toward −X and −Z
            // of the target with pitch reset to 0.
            mochi.snapTo(target.getX() - 1.5D, target.getY(), target.getZ() - 1.5D, mochi.getYRot(), 0.0F);
            mochi.getNavigation().stop();
            return;
        }
        // The skinwalker moves at a 1.5 speed modifier and the cute form at 1.15.
        mochi.getNavigation().moveTo(target, monster ? 1.5D : 1.15D);
    }
}
