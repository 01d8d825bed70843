/*
 * Stand-in for GeckoLib's animation controller (com.geckolib.animation.AnimationController): a named
 * controller with a transition length in ticks and a handler that picks the animation to play.
 */
package com.geckolib.animation;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;

public class AnimationController<T extends GeoAnimatable> {
    private final String name;
    private final int transitionTicks;
    private final AnimationStateHandler<T> handler;
    private boolean additive;

    public AnimationController(String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.handler = handler;
    }

    /** Marks this controller's animations as layered on top of the others rather than replacing them. */
    public AnimationController<T> additiveAnimations() {
        this.additive = true;
        return this;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationTest<A> test);
    }
}
