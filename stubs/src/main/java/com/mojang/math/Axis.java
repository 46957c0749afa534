// Stand-in for Minecraft (client): com.mojang.math.Axis, only the members this mod calls.
package com.mojang.math;

public interface Axis {
}
