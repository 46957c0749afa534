// Stand-in for Minecraft (client): com.mojang.blaze3d.vertex.BufferUploader, only the members this mod calls.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    /** Counts the buffers drawn; nothing is uploaded. */
    public static int drawn;

    public static void drawWithShader(BufferBuilder.RenderedBuffer buffer) {
        drawn++;
    }
}
