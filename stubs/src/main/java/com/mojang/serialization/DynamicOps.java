// Stand-in for DataFixerUpper: com.mojang.serialization.DynamicOps, only the members this mod calls.
package com.mojang.serialization;

/** A serialized format whose elements have type T. */
public interface DynamicOps<T> {
}
