/*
 * Stand-in for GeckoLib's per-animatable cache (com.geckolib.animatable.instance.AnimatableInstanceCache), reduced to what the mod calls.
 */
package com.geckolib.animatable.instance;

public class AnimatableInstanceCache {
}
