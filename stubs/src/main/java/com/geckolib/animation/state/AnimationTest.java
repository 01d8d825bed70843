/*
 * Stand-in for GeckoLib's animation query (com.geckolib.animation.state.AnimationTest): what a
 * controller's handler is given each update. It tells whether the animatable is moving and takes
 * the animation the handler chooses.
 */
package com.geckolib.animation.state;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;

import org.jspecify.annotations.Nullable;

public class AnimationTest<T extends GeoAnimatable> {
    private final boolean moving;
    private @Nullable RawAnimation animation;

    public AnimationTest(boolean moving) {
        this.moving = moving;
    }

    public boolean isMoving() {
        return moving;
    }

    /** Sets the animation to play and keeps the controller running. */
    public PlayState setAndContinue(RawAnimation animation) {
        this.animation = animation;
        return PlayState.CONTINUE;
    }

    /** The animation the handler chose, if any. */
    public @Nullable RawAnimation getAnimation() {
        return animation;
    }
}
