/*
 * Chooses the geometry, texture and animation for each mochi from two integers the renderer stores
 * on the Geckolib render state: the form ordinal and the expression ordinal. A skinwalker form
 * gets its own model and one fixed texture. Every other form uses the cube model with a texture
 * named after the expression.
 */
package com.fenrivex.mochi.client.render;

import com.fenrivex.mochi.Mochi;
import com.fenrivex.mochi.entity.Expression;
import com.fenrivex.mochi.entity.Form;
import com.fenrivex.mochi.entity.MochiEntity;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.resources.Identifier;

/**
 * Picks the right .geo + animation + texture per mochi. Normal mochis use the cube model with a
 * texture per expression; skinwalkers swap in their own model and texture.
 */
public class MochiModel extends GeoModel<MochiEntity> {
    public static final DataTicket<Integer> FORM = DataTicket.create("mochi_form", Integer.class);
    public static final DataTicket<Integer> FACE = DataTicket.create("mochi_face", Integer.class);

    private static final Identifier CUBE = Mochi.id("entity/mochi");
    private static final Identifier WALKER = Mochi.id("entity/mochi_walker");
    private static final Identifier WALKER_TEXTURE = Mochi.id("textures/entity/mochi_walker.png");

    private static boolean walker(GeoRenderState state) {
        // If the renderer stored no form, the value defaults to 0 and is resolved through
        // Form.byId like any other ordinal.
        return Form.byId(state.getOrDefaultGeckolibData(FORM, 0)) == Form.SKINWALKER;
    }

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        return walker(renderState) ? WALKER : CUBE;
    }

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        if (walker(renderState)) {
            return WALKER_TEXTURE;
        }
        Expression face = Expression.byId(renderState.getOrDefaultGeckolibData(FACE, 0));
        // For example, an expression whose textureName() returns "happy" resolves to
        // textures/entity/mochi/happy.png.
        return Mochi.id("textures/entity/mochi/" + face.textureName() + ".png");
    }

    @Override
    public Identifier getAnimationResource(MochiEntity entity) {
        // Unlike the other two lookups, this one reads the form straight from the entity rather
        // than the render state, but it applies the same skinwalker test.
        return entity.getForm() == Form.SKINWALKER ? WALKER : CUBE;
    }
}
