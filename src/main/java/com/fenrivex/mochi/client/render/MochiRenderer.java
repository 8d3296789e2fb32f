package com.fenrivex.mochi.client.render;

import com.fenrivex.mochi.entity.MochiEntity;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/**
 * Geckolib renderer for the pet. The shadow is turned off, and the form and expression are
 * passed on to the model through the render state.
 */
public class MochiRenderer extends GeoEntityRenderer<MochiEntity, EntityRenderState> {
    public MochiRenderer(EntityRendererProvider.Context context) {
        super(context, new MochiModel());
        // A zero radius draws no shadow under the pet.
        this.shadowRadius = 0.0F;
    }

    @Override
    public void addRenderData(MochiEntity entity, Void relatedObject, EntityRenderState renderState, float partialTick) {
        // The base data is filled first; the mochi-specific entries are added after it.
        super.addRenderData(entity, relatedObject, renderState, partialTick);
        // The cast relies on the render state also being a GeoRenderState; otherwise it throws
        // ClassCastException.
        GeoRenderState geoState = (GeoRenderState) renderState;
        // Ordinals are what MochiModel reads back with Form.byId and Expression.byId.
        geoState.addGeckolibData(MochiModel.FORM, entity.getForm().ordinal());
        geoState.addGeckolibData(MochiModel.FACE, entity.getExpression().ordinal());
    }
}
