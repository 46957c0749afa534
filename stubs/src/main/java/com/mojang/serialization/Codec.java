// Stand-in for DataFixerUpper: com.mojang.serialization.Codec, only the members this mod calls.
package com.mojang.serialization;

public interface Codec<A> {
}
