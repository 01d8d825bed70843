/*
 * Stand-in for GeckoLib's render-state data interface (com.geckolib.renderer.base.GeoRenderState), reduced to what the mod calls.
 */
package com.geckolib.renderer.base;

public interface GeoRenderState {
}
