/*
 * Stand-in for DataFixerUpper's map codec (com.mojang.serialization.MapCodec): a value saved as
 * entries of a map, e.g. one field of a record. Saving is not modelled (see Codec): only the
 * shape the mod builds.
 */
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

public class MapCodec<A> {

    /** This field of records of type O, read from a record by the getter. */
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>();
    }
}
