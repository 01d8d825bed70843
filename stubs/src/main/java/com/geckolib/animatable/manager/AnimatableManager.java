/*
 * Stand-in for GeckoLib's animation manager (com.geckolib.animatable.manager.AnimatableManager),
 * reduced to the registrar that collects an animatable's controllers.
 */
package com.geckolib.animatable.manager;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;

import java.util.ArrayList;
import java.util.List;

public class AnimatableManager<T extends GeoAnimatable> {
    /** Keeps the controllers an animatable adds in registerControllers, in order. */
    public static class ControllerRegistrar {
        private final List<AnimationController<?>> controllers = new ArrayList<>();

        public ControllerRegistrar add(AnimationController<?> controller) {
            controllers.add(controller);
            return this;
        }
    }
}
