/*
 * Stand-in for GeckoLib's model (com.geckolib.model.GeoModel), reduced to the texture it picks for a
 * render state.
 */
package com.geckolib.model;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.resources.Identifier;

public abstract class GeoModel<T extends GeoAnimatable> {
    public abstract Identifier getTextureResource(GeoRenderState renderState);
}
