/*
 * Stand-in for GeckoLib's render layer (com.geckolib.renderer.layer.GeoRenderLayer): an extra pass
 * drawn on top of a GeckoLib renderer's model, after the model, with the same pose and bones. The
 * base draws nothing.
 */
package com.geckolib.renderer.layer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;

import net.minecraft.client.renderer.SubmitNodeCollector;

public abstract class GeoRenderLayer<T extends GeoAnimatable, O, R extends GeoRenderState> {
    protected final GeoRenderer<T, O, R> renderer;

    public GeoRenderLayer(GeoRenderer<T, O, R> renderer) {
        this.renderer = renderer;
    }

    /** Submits the layer's pass for the model drawn in renderPassInfo. */
    public void submitRenderLayer(RenderPassInfo<R> renderPassInfo, SubmitNodeCollector collector) {
    }
}
