/*
 * Stand-in for GeckoLib's animatable contract (com.geckolib.animatable.GeoAnimatable), reduced to what the mod calls.
 */
package com.geckolib.animatable;

public interface GeoAnimatable {
}
