/*
 * Stand-in for DataFixerUpper's map codec (com.mojang.serialization.MapCodec): a value kept as
 * entries of a string-keyed map, e.g. one field of a record.
 */
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.function.Function;

public abstract class MapCodec<A> {

    public abstract void encode(A value, Map<String, Object> map);

    public abstract A decode(Map<String, ?> map);

    /** This field of records of type O, read from a record by the getter. */
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }
}
