/*
 * Stand-in for GeckoLib's render-pass context (com.geckolib.renderer.base.RenderPassInfo), reduced to what the mod calls.
 */
package com.geckolib.renderer.base;

public class RenderPassInfo<R extends GeoRenderState> {
}
