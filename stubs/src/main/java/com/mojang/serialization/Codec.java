// Stand-in for DataFixerUpper: com.mojang.serialization.Codec, only the members this mod calls.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Turns serialized data (JSON here) into a value. */
public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** Reads the value from the named field of an object; an error when the field is missing. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> field = this;
        return new MapCodec<>() {
            @SuppressWarnings("unchecked")
            @Override <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                JsonElement value = input instanceof JsonObject object ? object.get(name) : null;
                return value == null ? DataResult.error(() -> "No key " + name + " in " + input) : field.parse(ops, (T) value);
            }
        };
    }
}
