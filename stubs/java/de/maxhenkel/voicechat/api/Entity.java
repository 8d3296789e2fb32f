// Stand-in for Simple Voice Chat's entity handle: wraps the game's entity a channel speaks from.
package de.maxhenkel.voicechat.api;

public class Entity {
    private final net.minecraft.world.entity.Entity entity;

    public Entity(net.minecraft.world.entity.Entity entity) {
        this.entity = entity;
    }

    public net.minecraft.world.entity.Entity getEntity() {
        return entity;
    }
}
