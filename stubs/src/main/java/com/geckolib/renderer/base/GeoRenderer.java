/*
 * Stand-in for GeckoLib's renderer interface (com.geckolib.renderer.base.GeoRenderer), reduced to what the mod calls.
 */
package com.geckolib.renderer.base;

import com.geckolib.animatable.GeoAnimatable;

public interface GeoRenderer<T extends GeoAnimatable, O, R extends GeoRenderState> {
}
