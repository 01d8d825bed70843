/*
 * Stand-in for GeckoLib's per-pass render data (com.geckolib.renderer.base.RenderPassInfo): what
 * one draw of a GeckoLib model works with: the render state, the pose stack at the model's
 * origin, the model posed for the pass and its packed overlay.
 */
package com.geckolib.renderer.base;

import com.geckolib.cache.model.BakedGeoModel;
import com.mojang.blaze3d.vertex.PoseStack;

public class RenderPassInfo<R extends GeoRenderState> {
    private final R renderState;
    private final PoseStack poseStack;
    private final BakedGeoModel model;
    private final int packedOverlay;

    public RenderPassInfo(R renderState, PoseStack poseStack, BakedGeoModel model, int packedOverlay) {
        this.renderState = renderState;
        this.poseStack = poseStack;
        this.model = model;
        this.packedOverlay = packedOverlay;
    }

    public R renderState() {
        return renderState;
    }

    public PoseStack poseStack() {
        return poseStack;
    }

    public BakedGeoModel model() {
        return model;
    }

    public int packedOverlay() {
        return packedOverlay;
    }
}
