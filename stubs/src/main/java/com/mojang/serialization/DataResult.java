// Stand-in for DataFixerUpper: com.mojang.serialization.DataResult, only the members this mod calls.
package com.mojang.serialization;

import java.util.Optional;

/** The outcome of decoding (only successes occur in the stand-in). */
public final class DataResult<R> {
    private final R value;

    private DataResult(R value) { this.value = value; }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value); }

    public Optional<R> result() { return Optional.ofNullable(value); }
}
