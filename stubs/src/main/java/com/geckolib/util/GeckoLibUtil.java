/*
 * Stand-in for GeckoLib's helpers (com.geckolib.util.GeckoLibUtil), reduced to what the mod calls.
 */
package com.geckolib.util;

public final class GeckoLibUtil {
}
