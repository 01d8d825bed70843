/*
 * Stand-in for GeckoLib's default entity model (com.geckolib.model.DefaultedEntityGeoModel): its
 * assets are named after one id; the texture of id ns:name is ns:textures/entity/name.png.
 */
package com.geckolib.model;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.resources.Identifier;

public class DefaultedEntityGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final Identifier texture;

    public DefaultedEntityGeoModel(Identifier assetId) {
        this.texture = assetId.withPath("textures/entity/" + assetId.getPath() + ".png");
    }

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        return texture;
    }
}
