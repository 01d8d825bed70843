/*
 * Stand-in for GeckoLib's emissive layer (com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer):
 * draws the model again, full bright, with the model's texture for the render state. A null render
 * type skips the pass.
 */
package com.geckolib.renderer.layer.builtin;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.layer.GeoRenderLayer;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;

import org.jspecify.annotations.Nullable;

public class AutoGlowingGeoLayer<T extends GeoAnimatable, O, R extends GeoRenderState> extends GeoRenderLayer<T, O, R> {
    public AutoGlowingGeoLayer(GeoRenderer<T, O, R> renderer) {
        super(renderer);
    }

    protected @Nullable RenderType getRenderType(R renderState) {
        return RenderTypes.eyes(renderer.getGeoModel().getTextureResource(renderState));
    }
}
