/*
 * Stand-in for DataFixerUpper's codec (com.mojang.serialization.Codec), reduced to what the mod calls.
 */
package com.mojang.serialization;

public interface Codec<A> {
}
