// Stand-in for Minecraft's ArmorStand: a stand that stays where it is put and wears what it is given.
package net.minecraft.world.entity.decoration;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private final Map<EquipmentSlot, ItemStack> worn = new EnumMap<>(EquipmentSlot.class);
    private boolean invulnerable;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ArmorStand(Level level, double x, double y, double z) {
        super((EntityType) EntityType.ARMOR_STAND, level);
        setPos(x, y, z);
    }

    public void setPermanentlyInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    /**
     * This passes damage on to LivingEntity, whereas Minecraft's armor stand handles hits itself
     * and breaks after two quick player punches.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return !invulnerable && super.hurtServer(level, source, amount);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { worn.put(slot, stack); }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return worn.getOrDefault(slot, ItemStack.EMPTY); }
}
