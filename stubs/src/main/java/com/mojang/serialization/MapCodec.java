// Stand-in for DataFixerUpper: com.mojang.serialization.MapCodec, only the members this mod calls.
package com.mojang.serialization;

import java.util.function.Function;

/** Reads a value from the fields of an object (JSON here); encoding is not part of the stand-in. */
public abstract class MapCodec<A> {
    abstract <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    public <B> MapCodec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        MapCodec<A> fields = this;
        return new MapCodec<>() {
            @Override <T> DataResult<B> parse(DynamicOps<T> ops, T input) { return fields.parse(ops, input).map(to); }
        };
    }

    public Codec<A> codec() {
        MapCodec<A> fields = this;
        return new Codec<>() {
            @Override public <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return fields.parse(ops, input); }
        };
    }
}
