/*
 * Stand-in for GeckoLib's animation controller (com.geckolib.animation.AnimationController): a named
 * controller with a handler that picks the animation to play. Its transition length in ticks is
 * taken and not kept: the stand-in blends no animations, it only says which one plays. Each time
 * the animatable is drawn the handler is asked again. A different animation starts from its first
 * stage; the same one carries on: a stage played once gives way to the next when its length has
 * run, the last one then ends the animation; a held stage stays on its last frame and a looped one
 * repeats. STOP, or no animation chosen, stops the controller. Every stage must be an animation of
 * the model's animation file.
 */
package com.geckolib.animation;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.cache.GeckoLibResources;

import org.jspecify.annotations.Nullable;

public class AnimationController<T extends GeoAnimatable> {
    private final String name;
    private final AnimationStateHandler<T> handler;
    private @Nullable RawAnimation current;
    private int stage;
    private double stageStart;
    private boolean ended;

    public AnimationController(String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.name = name;
        this.handler = handler;
    }

    /**
     * Marks this controller's animations as layered on top of the others rather than replacing
     * them; the stand-in only records which animation each controller plays, so the mark changes nothing.
     */
    public AnimationController<T> additiveAnimations() {
        return this;
    }

    public String getName() {
        return name;
    }

    /** Asks the handler what to play at the animatable's time (ticks) and moves the animation on to it. */
    public void process(boolean moving, double time, GeckoLibResources.Animations animations) {
        AnimationTest<T> test = new AnimationTest<>(moving);
        RawAnimation chosen = handler.handle(test) == PlayState.STOP ? null : test.getAnimation();
        if (chosen == null) {
            current = null;
            return;
        }
        if (!chosen.equals(current)) {
            chosen.getStages().forEach(s -> animations.length(s.animationName()));
            current = chosen;
            stage = 0;
            stageStart = time;
            ended = false;
        }
        RawAnimation.Stage playing = current.getStages().get(stage);
        while (!ended && playing.loopType() == RawAnimation.LoopType.PLAY_ONCE
                && time - stageStart >= animations.length(playing.animationName())) {
            if (stage + 1 < current.getStages().size()) {
                stageStart += animations.length(playing.animationName());
                playing = current.getStages().get(++stage);
            } else {
                ended = true;
            }
        }
    }

    /** The animation stage now playing, or null while the controller plays nothing. */
    public @Nullable String getCurrentAnimationName() {
        return current == null || ended ? null : current.getStages().get(stage).animationName();
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationTest<A> test);
    }
}
