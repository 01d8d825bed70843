/*
 * Stand-in for GeckoLib's animatable object (com.geckolib.animatable.GeoAnimatable): it registers its
 * animation controllers and keeps its per-instance animation data in a cache.
 */
package com.geckolib.animatable;

import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;

public interface GeoAnimatable {
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    AnimatableInstanceCache getAnimatableInstanceCache();
}
