// Stand-in for DataFixerUpper: com.mojang.serialization.DataResult, only the members this mod calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** The outcome of decoding: a value, or an error message. */
public final class DataResult<R> {
    private final R value;
    private final Supplier<String> message;

    private DataResult(R value, Supplier<String> message) {
        this.value = value;
        this.message = message;
    }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }

    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message); }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        return message != null ? error(message) : success(function.apply(value));
    }

    public Optional<R> result() { return Optional.ofNullable(value); }
}
