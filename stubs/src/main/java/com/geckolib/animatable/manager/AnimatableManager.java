/*
 * Stand-in for GeckoLib's animation manager (com.geckolib.animatable.manager.AnimatableManager), reduced to what the mod calls.
 */
package com.geckolib.animatable.manager;

import com.geckolib.animatable.GeoAnimatable;

public class AnimatableManager<T extends GeoAnimatable> {
    public static class ControllerRegistrar {
    }
}
