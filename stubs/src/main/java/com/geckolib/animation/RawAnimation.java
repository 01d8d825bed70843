/*
 * Stand-in for GeckoLib's animation sequence builder (com.geckolib.animation.RawAnimation), reduced to what the mod calls.
 */
package com.geckolib.animation;

public final class RawAnimation {
}
