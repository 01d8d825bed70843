/*
 * Stand-in for DataFixerUpper's map codec (com.mojang.serialization.MapCodec), reduced to what the mod calls.
 */
package com.mojang.serialization;

public abstract class MapCodec<A> {
}
