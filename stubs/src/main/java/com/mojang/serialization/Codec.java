/*
 * Stand-in for DataFixerUpper's codec (com.mojang.serialization.Codec): how a value is saved and
 * read back. Saving is not modelled (nothing in the stand-in writes or reads saved data), so a
 * codec here is only the shape the mod builds: lists of it and fields of it in record codecs.
 */
package com.mojang.serialization;

import java.util.List;

public interface Codec<A> {

    Codec<Long> LONG = new Codec<>() {
    };

    /** The codec of lists of this codec's values. */
    default Codec<List<A>> listOf() {
        return new Codec<>() {
        };
    }

    /** This codec as the field of that name in a record codec. */
    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>();
    }
}
