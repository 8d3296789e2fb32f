// Stand-in for Minecraft's PathNavigation: walks the mob in a straight line to its target at its speed.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private final Mob mob;
    private Vec3 target;
    private double speed;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /**
     * Always returns true and later walks straight through blocks, where Minecraft's navigation
     * searches for a path and returns false when none exists.
     */
    public boolean moveTo(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.speed = speed;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
    }

    public void stop() { target = null; }

    public boolean isDone() { return target == null; }

    public void tick() {
        if (target == null) return;
        Vec3 to = target.subtract(mob.position());
        double step = mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speed * 0.5;
        if (to.length() <= step) {
            mob.setPos(target.x, target.y, target.z);
            target = null;
            return;
        }
        Vec3 next = mob.position().add(to.normalize().scale(step));
        mob.setPos(next.x, next.y, next.z);
        float yaw = (float) Math.toDegrees(Math.atan2(to.z, to.x)) - 90.0F;
        mob.setYRot(yaw);
        mob.yBodyRot = yaw;
    }
}
