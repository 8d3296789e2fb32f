// Stand-in for Minecraft's EntityRendererProvider: a factory the client calls to build an entity type's renderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** What a renderer is built with; the stand-in has no models or atlases to hand over. */
    class Context {
    }
}
