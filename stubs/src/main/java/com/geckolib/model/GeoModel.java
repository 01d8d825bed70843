/*
 * Stand-in for GeckoLib's model (com.geckolib.model.GeoModel): the geometry file, animation file
 * and texture an animatable is drawn with. The files are read through GeckoLibResources.
 */
package com.geckolib.model;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.resources.Identifier;

public abstract class GeoModel<T extends GeoAnimatable> {
    public abstract Identifier getModelResource();

    public abstract Identifier getAnimationResource();

    public abstract Identifier getTextureResource(GeoRenderState renderState);

    public BakedGeoModel getBakedModel() {
        return GeckoLibResources.model(getModelResource());
    }

    public GeckoLibResources.Animations getAnimations() {
        return GeckoLibResources.animations(getAnimationResource());
    }
}
