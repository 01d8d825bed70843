/*
 * Stand-in for GeckoLib's controller verdict (com.geckolib.animation.object.PlayState), reduced to what the mod calls.
 */
package com.geckolib.animation.object;

public enum PlayState {
    CONTINUE, STOP
}
