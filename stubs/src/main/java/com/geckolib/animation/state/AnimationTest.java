/*
 * Stand-in for GeckoLib's per-frame animation query (com.geckolib.animation.state.AnimationTest), reduced to what the mod calls.
 */
package com.geckolib.animation.state;

import com.geckolib.animatable.GeoAnimatable;

public class AnimationTest<T extends GeoAnimatable> {
}
