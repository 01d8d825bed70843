/*
 * Stand-in for GeckoLib's renderer contract (com.geckolib.renderer.base.GeoRenderer): T is the
 * animatable, O an optional related object (Void for entities), R the render state. The hooks
 * default to doing nothing; renderers override what they need.
 */
package com.geckolib.renderer.base;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.model.GeoModel;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.jspecify.annotations.Nullable;

public interface GeoRenderer<T extends GeoAnimatable, O, R extends GeoRenderState> {
    GeoModel<T> getGeoModel();

    /** Copies values from the animatable into the render state while it is extracted. */
    default void addRenderData(T animatable, @Nullable O relatedObject, R renderState, float partialTick) {
    }

    /** Adjusts the frame's bones after animation and before drawing. */
    default void adjustModelBonesForRender(RenderPassInfo<R> renderPassInfo, BoneSnapshots snapshots) {
    }

    /** Packed overlay coordinates: u is the white flash amount, and there is no hurt tint. */
    default int getPackedOverlay(T animatable, @Nullable O relatedObject, float u, float partialTick) {
        return OverlayTexture.pack(OverlayTexture.u(u), OverlayTexture.v(false));
    }
}
