// Stand-in for DataFixerUpper: com.mojang.serialization.Codec, only the members this mod calls.
package com.mojang.serialization;

/** Turns serialized data (JSON here) into a value. */
public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** A codec that always gives the same value, whatever the input. */
    static <A> Codec<A> unit(A value) {
        return new Codec<>() {
            @Override public <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return DataResult.success(value); }
        };
    }
}
