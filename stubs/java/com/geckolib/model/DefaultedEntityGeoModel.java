// Stand-in for GeckoLib's DefaultedEntityGeoModel: derives an entity's model, animation (entity/NAME) and texture (textures/entity/NAME.png) from one id.
package com.geckolib.model;

import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.resources.Identifier;

public class DefaultedEntityGeoModel<T> extends GeoModel<T> {
    private final Identifier model;
    private final Identifier texture;

    public DefaultedEntityGeoModel(Identifier id) {
        model = Identifier.fromNamespaceAndPath(id.getNamespace(), "entity/" + id.getPath());
        texture = Identifier.fromNamespaceAndPath(id.getNamespace(), "textures/entity/" + id.getPath() + ".png");
    }

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        return model;
    }

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        return texture;
    }

    @Override
    public Identifier getAnimationResource(T animatable) {
        return model;
    }
}
