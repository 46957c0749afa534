// Stand-in for Minecraft (client): com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator, only the members this mod calls.
package com.mojang.blaze3d.vertex;

public class SheetedDecalTextureGenerator {
}
