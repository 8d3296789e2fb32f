// Stand-in for GeckoLib's GeoEntityRenderer: an entity renderer driven by a GeoModel, whose render data subclasses extend.
package com.geckolib.renderer;

import com.geckolib.model.GeoModel;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public class GeoEntityRenderer<T extends Entity, R extends EntityRenderState> extends EntityRenderer<T, R> {
    protected final GeoModel<T> model;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    public GeoModel<T> getGeoModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public R createRenderState() {
        return (R) new EntityRenderState();
    }

    @Override
    public void extractRenderState(T entity, R state, float partialTick) {
        addRenderData(entity, null, state, partialTick);
    }

    /** The stand-in animates nothing, so there is no base data to add; subclasses add theirs. */
    public void addRenderData(T animatable, Void relatedObject, R renderState, float partialTick) {
    }
}
