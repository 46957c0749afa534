// Stand-in for Minecraft (client): com.mojang.blaze3d.vertex.DefaultVertexFormat, only the members this mod calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
}
