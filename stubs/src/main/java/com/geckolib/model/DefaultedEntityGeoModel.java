/*
 * Stand-in for GeckoLib's default entity model (com.geckolib.model.DefaultedEntityGeoModel): its
 * assets are named after one id. For ns:name the geometry is
 * assets/ns/geckolib/models/entity/name.geo.json, the animations
 * assets/ns/geckolib/animations/entity/name.animation.json and the texture
 * ns:textures/entity/name.png.
 */
package com.geckolib.model;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.resources.Identifier;

public class DefaultedEntityGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final Identifier model;
    private final Identifier animation;
    private final Identifier texture;

    public DefaultedEntityGeoModel(Identifier assetId) {
        this.model = assetId.withPath("geckolib/models/entity/" + assetId.getPath() + ".geo.json");
        this.animation = assetId.withPath("geckolib/animations/entity/" + assetId.getPath() + ".animation.json");
        this.texture = assetId.withPath("textures/entity/" + assetId.getPath() + ".png");
    }

    @Override
    public Identifier getModelResource() {
        return model;
    }

    @Override
    public Identifier getAnimationResource() {
        return animation;
    }

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        return texture;
    }
}
