/*
 * Stand-in for GeckoLib's model with default asset paths (com.geckolib.model.DefaultedEntityGeoModel), reduced to what the mod calls.
 */
package com.geckolib.model;

import com.geckolib.animatable.GeoAnimatable;

public class DefaultedEntityGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
}
