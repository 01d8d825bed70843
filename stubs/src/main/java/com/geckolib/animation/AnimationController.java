/*
 * Stand-in for GeckoLib's animation controller (com.geckolib.animation.AnimationController), reduced to what the mod calls.
 */
package com.geckolib.animation;

import com.geckolib.animatable.GeoAnimatable;

public class AnimationController<T extends GeoAnimatable> {
}
