/*
 * Stand-in for Mojang's rotation axes (com.mojang.math.Axis), reduced to what the mod calls.
 */
package com.mojang.math;

@FunctionalInterface
public interface Axis {
}
