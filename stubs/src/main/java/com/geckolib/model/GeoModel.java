/*
 * Stand-in for GeckoLib's model base (com.geckolib.model.GeoModel), reduced to what the mod calls.
 */
package com.geckolib.model;

import com.geckolib.animatable.GeoAnimatable;

public abstract class GeoModel<T extends GeoAnimatable> {
}
