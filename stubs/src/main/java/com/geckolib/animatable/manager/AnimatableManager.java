/*
 * Stand-in for GeckoLib's animation manager (com.geckolib.animatable.manager.AnimatableManager): the
 * controllers an animatable registers, asked for once, in order.
 */
package com.geckolib.animatable.manager;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AnimatableManager<T extends GeoAnimatable> {
    private final List<AnimationController<?>> controllers;

    public AnimatableManager(T animatable) {
        ControllerRegistrar registrar = new ControllerRegistrar();
        animatable.registerControllers(registrar);
        this.controllers = Collections.unmodifiableList(registrar.controllers);
    }

    public List<AnimationController<?>> getAnimationControllers() {
        return controllers;
    }

    /** Keeps the controllers an animatable adds in registerControllers, in order. */
    public static class ControllerRegistrar {
        private final List<AnimationController<?>> controllers = new ArrayList<>();

        public ControllerRegistrar add(AnimationController<?> controller) {
            controllers.add(controller);
            return this;
        }
    }
}
