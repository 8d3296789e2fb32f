// Stand-in for Minecraft's DamageSource: what hurt an entity, and who.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Death messages are plain English here, not Minecraft's translatable texts.
 */
public class DamageSource {
    private final Entity entity;

    public DamageSource(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() { return entity; }

    public Component getLocalizedDeathMessage(LivingEntity victim) {
        String who = victim.getName().getString();
        return Component.literal(entity == null ? who + " died" : who + " was slain by " + entity.getName().getString());
    }
}
