/*
 * Stand-in for GeckoLib's render layer base (com.geckolib.renderer.layer.GeoRenderLayer), reduced to what the mod calls.
 */
package com.geckolib.renderer.layer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.renderer.base.GeoRenderState;

public abstract class GeoRenderLayer<T extends GeoAnimatable, O, R extends GeoRenderState> {
}
