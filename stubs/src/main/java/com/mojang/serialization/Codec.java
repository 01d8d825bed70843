/*
 * Stand-in for DataFixerUpper's codec (com.mojang.serialization.Codec): turns a value into plain
 * data and back. Plain data is what a save holds: numbers, strings, booleans, lists of plain data
 * and maps from string to plain data.
 */
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public interface Codec<A> {

    Codec<Long> LONG = of(value -> value, data -> ((Number) data).longValue());

    Object encode(A value);

    A decode(Object data);

    static <A> Codec<A> of(Function<? super A, ?> encoder, Function<Object, ? extends A> decoder) {
        return new Codec<>() {
            @Override
            public Object encode(A value) {
                return encoder.apply(value);
            }

            @Override
            public A decode(Object data) {
                return decoder.apply(data);
            }
        };
    }

    /** Encodes a list element by element. */
    default Codec<List<A>> listOf() {
        return of(list -> list.stream().map(this::encode).toList(),
                data -> new ArrayList<>(((List<?>) data).stream().map(this::decode).toList()));
    }

    /** This codec as the field of that name in a map. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public void encode(A value, Map<String, Object> map) {
                map.put(name, codec.encode(value));
            }

            @Override
            public A decode(Map<String, ?> map) {
                if (!map.containsKey(name)) throw new IllegalArgumentException("Missing field " + name);
                return codec.decode(map.get(name));
            }
        };
    }
}
