/*
 * Stand-in for GeckoLib's per-instance animation data (com.geckolib.animatable.instance.AnimatableInstanceCache):
 * it belongs to one animatable. Made by GeckoLibUtil.createInstanceCache, on the server as well.
 */
package com.geckolib.animatable.instance;

import com.geckolib.animatable.GeoAnimatable;

public class AnimatableInstanceCache {
    private final GeoAnimatable animatable;

    public AnimatableInstanceCache(GeoAnimatable animatable) {
        this.animatable = animatable;
    }
}
