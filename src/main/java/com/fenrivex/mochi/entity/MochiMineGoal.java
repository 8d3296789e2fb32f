package com.fenrivex.mochi.entity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Carries out a mining order: walks to the block, looks at it and digs until it breaks. */
public class MochiMineGoal extends Goal {
    private final MochiEntity mochi;

    public MochiMineGoal(MochiEntity mochi) {
        this.mochi = mochi;
        // Holding MOVE and LOOK keeps following and looking around from running while digging.
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        return mochi.mineTarget() != null && mochi.level() instanceof ServerLevel;
    }

    @Override
    public void stop() {
        mochi.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        BlockPos pos = mochi.mineTarget();
        if (pos == null || !(mochi.level() instanceof ServerLevel level)) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        // Someone else broke it first: the order is done.
        if (state.isAir()) {
            mochi.clearMine();
            return;
        }
        Vec3 center = Vec3.atCenterOf(pos);
        mochi.getLookControl().setLookAt(center.x, center.y, center.z);
        // Walks until within 2.5 blocks of the block's centre, then stands and digs.
        if (mochi.position().distanceToSqr(center) > 2.5 * 2.5) {
            mochi.getNavigation().moveTo(center.x, pos.getY(), center.z, 1.15D);
            return;
        }
        mochi.getNavigation().stop();
        // Harder blocks take longer: dirt (0.5) takes 35 ticks, stone (1.5) 65.
        int needed = 20 + (int) (state.getDestroySpeed(level, pos) * 30.0F);
        int ticks = mochi.tickMine();
        if (ticks < needed) {
            // Crack stages run 0 to 9 under Mochi's own id.
            level.destroyBlockProgress(mochi.getId(), pos, ticks * 10 / needed);
            return;
        }
        level.destroyBlock(pos, true, mochi);
        mochi.clearMine();
    }
}
