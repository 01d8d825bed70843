/*
 * Stand-in for GeckoLib's animated-entity interface (com.geckolib.animatable.GeoEntity), reduced to what the mod calls.
 */
package com.geckolib.animatable;

public interface GeoEntity extends GeoAnimatable {
}
