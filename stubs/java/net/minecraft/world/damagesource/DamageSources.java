// Stand-in for Minecraft's DamageSources: the sources the mod and the host hurt with.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource(mob); }

    public DamageSource playerAttack(Player player) { return new DamageSource(player); }

    public DamageSource generic() { return new DamageSource(null); }
}
