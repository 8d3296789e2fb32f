// Stand-in for Fabric API's ServerLivingEntityEvents: a living entity died.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Only AFTER_DEATH is here; Fabric API also has ALLOW_DEATH and ALLOW_DAMAGE.
 */
public final class ServerLivingEntityEvents {
    public static final Event<AfterDeath> AFTER_DEATH = new Event<>();

    public interface AfterDeath {
        void afterDeath(LivingEntity entity, DamageSource source);
    }

    private ServerLivingEntityEvents() {}
}
