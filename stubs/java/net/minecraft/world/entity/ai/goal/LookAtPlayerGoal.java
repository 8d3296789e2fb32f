// Stand-in for Minecraft's LookAtPlayerGoal: now and then a mob looks at the nearest entity of a kind in range.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
    private final Mob mob;
    private final Class<? extends LivingEntity> kind;
    private final float range;
    private Entity target;
    private int lookTime;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> kind, float range) {
        this.mob = mob;
        this.kind = kind;
        this.range = range;
        setFlags(EnumSet.of(Flag.LOOK));
    }

    /**
     * This picks only the nearest entity in range, whereas Minecraft's goal first looks at the
     * mob's current attack target when it has one.
     */
    @Override
    public boolean canUse() {
        if (mob.getRandom().nextFloat() >= 0.02F) return false;
        target = null;
        double best = range * range;
        for (LivingEntity e : mob.level().getEntitiesOfClass(kind, mob.getBoundingBox().inflate(range), e -> e != mob)) {
            double d = mob.distanceToSqr(e);
            if (d < best) {
                best = d;
                target = e;
            }
        }
        return target != null;
    }

    @Override
    public boolean canContinueToUse() {
        return target.isAlive() && mob.distanceToSqr(target) <= range * range && lookTime > 0;
    }

    @Override
    public void start() {
        lookTime = 40 + mob.getRandom().nextInt(40);
    }

    @Override
    public void tick() {
        lookTime--;
        mob.getLookControl().setLookAt(target, 10.0F, 40.0F);
    }
}
