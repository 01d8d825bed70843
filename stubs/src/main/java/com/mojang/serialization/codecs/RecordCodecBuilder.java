/*
 * Stand-in for DataFixerUpper's record codec builder
 * (com.mojang.serialization.codecs.RecordCodecBuilder): one field of a record codec (its map codec
 * and its getter). create builds a codec from fields grouped together and the record's
 * constructor; a record is encoded as a map with one entry per field.
 */
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {

    private final MapCodec<F> codec;
    private final Function<O, F> getter;

    public RecordCodecBuilder(MapCodec<F> codec, Function<O, F> getter) {
        this.codec = codec;
        this.getter = getter;
    }

    public static <O> Codec<O> create(Function<Instance<O>, Codec<O>> builder) {
        return builder.apply(new Instance<>());
    }

    private void encodeField(O record, Map<String, Object> map) {
        codec.encode(getter.apply(record), map);
    }

    private F decodeField(Map<String, ?> map) {
        return codec.decode(map);
    }

    public static final class Instance<O> {

        public <F1, F2, F3, F4> P4<O, F1, F2, F3, F4> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) {
            return new P4<>(f1, f2, f3, f4);
        }
    }

    public record P4<O, F1, F2, F3, F4>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
            RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) {

        public Codec<O> apply(Instance<O> instance, Function4<F1, F2, F3, F4, O> constructor) {
            return Codec.of(record -> {
                Map<String, Object> map = new LinkedHashMap<>();
                f1.encodeField(record, map);
                f2.encodeField(record, map);
                f3.encodeField(record, map);
                f4.encodeField(record, map);
                return map;
            }, data -> {
                Map<?, ?> raw = (Map<?, ?>) data;
                @SuppressWarnings("unchecked")
                Map<String, ?> map = (Map<String, ?>) raw;
                return constructor.apply(f1.decodeField(map), f2.decodeField(map), f3.decodeField(map), f4.decodeField(map));
            });
        }
    }

    @FunctionalInterface
    public interface Function4<T1, T2, T3, T4, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4);
    }
}
