/*
 * Stand-in for DataFixerUpper's record codec builder (com.mojang.serialization.codecs.RecordCodecBuilder), reduced to what the mod calls.
 */
package com.mojang.serialization.codecs;

public final class RecordCodecBuilder<O, F> {
}
