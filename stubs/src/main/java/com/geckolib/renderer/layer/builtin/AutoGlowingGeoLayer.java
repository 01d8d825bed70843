/*
 * Stand-in for GeckoLib's emissive layer (com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer), reduced to what the mod calls.
 */
package com.geckolib.renderer.layer.builtin;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.layer.GeoRenderLayer;

public class AutoGlowingGeoLayer<T extends GeoAnimatable, O, R extends GeoRenderState> extends GeoRenderLayer<T, O, R> {
}
