/*
 * Stand-in for GeckoLib's per-pass render data (com.geckolib.renderer.base.RenderPassInfo), reduced
 * to the render state the pass draws.
 */
package com.geckolib.renderer.base;

public class RenderPassInfo<R extends GeoRenderState> {
    private final R renderState;

    public RenderPassInfo(R renderState) {
        this.renderState = renderState;
    }

    public R renderState() {
        return renderState;
    }
}
