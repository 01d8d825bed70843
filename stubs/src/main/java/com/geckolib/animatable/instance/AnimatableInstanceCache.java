/*
 * Stand-in for GeckoLib's per-instance animation data (com.geckolib.animatable.instance.AnimatableInstanceCache):
 * it belongs to one animatable. Made by GeckoLibUtil.createInstanceCache, on the server as well;
 * the animatable's controllers are registered the first time they are needed.
 */
package com.geckolib.animatable.instance;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.manager.AnimatableManager;

import org.jspecify.annotations.Nullable;

public class AnimatableInstanceCache {
    private final GeoAnimatable animatable;
    private @Nullable AnimatableManager<GeoAnimatable> manager;

    public AnimatableInstanceCache(GeoAnimatable animatable) {
        this.animatable = animatable;
    }

    public AnimatableManager<GeoAnimatable> getManager() {
        if (manager == null) manager = new AnimatableManager<>(animatable);
        return manager;
    }
}
