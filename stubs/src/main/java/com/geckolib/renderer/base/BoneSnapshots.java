/*
 * Stand-in for GeckoLib's per-frame bone adjustments (com.geckolib.renderer.base.BoneSnapshots), reduced to what the mod calls.
 */
package com.geckolib.renderer.base;

public class BoneSnapshots {
}
