/*
 * Stand-in for GeckoLib's emissive layer (com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer):
 * draws the model again, full bright and after it, with the model's texture for the render state.
 * A null render type skips the pass.
 */
package com.geckolib.renderer.layer.builtin;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.LightCoordsUtil;

import org.jspecify.annotations.Nullable;

public class AutoGlowingGeoLayer<T extends GeoAnimatable, O, R extends GeoRenderState> extends GeoRenderLayer<T, O, R> {
    /** Block and sky light at their brightest. */
    private static final int FULL_BRIGHT = LightCoordsUtil.pack(15, 15);

    public AutoGlowingGeoLayer(GeoRenderer<T, O, R> renderer) {
        super(renderer);
    }

    protected @Nullable RenderType getRenderType(R renderState) {
        return RenderTypes.eyes(renderer.getGeoModel().getTextureResource(renderState));
    }

    @Override
    public void submitRenderLayer(RenderPassInfo<R> renderPassInfo, SubmitNodeCollector collector) {
        R state = renderPassInfo.renderState();
        RenderType renderType = getRenderType(state);
        if (renderType == null) return;
        int outline = state instanceof EntityRenderState entityState ? entityState.outlineColor : 0;
        collector.order(1).submitModel(renderPassInfo.model(), state, renderPassInfo.poseStack(), renderType,
                FULL_BRIGHT, renderPassInfo.packedOverlay(), -1, null, outline);
    }
}
