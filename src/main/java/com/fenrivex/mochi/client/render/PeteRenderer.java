package com.fenrivex.mochi.client.render;

import com.fenrivex.mochi.Mochi;
import com.fenrivex.mochi.entity.ParcelPeteEntity;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** The courier, rendered with the defaulted model/texture/animation paths. */
public class PeteRenderer extends GeoEntityRenderer<ParcelPeteEntity, EntityRenderState> {
    public PeteRenderer(EntityRendererProvider.Context context) {
        // The defaulted model derives geo, texture and animation paths from the "parcel_pete" id.
        super(context, new DefaultedEntityGeoModel<>(Mochi.id("parcel_pete")));
        this.shadowRadius = 0.5F;
    }
}
