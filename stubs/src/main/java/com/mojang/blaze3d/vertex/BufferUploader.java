// Stand-in for Minecraft (client): com.mojang.blaze3d.vertex.BufferUploader, only the members this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class BufferUploader {
    /** Counts the buffers drawn and keeps them (mode and vertex count) until the host's next frame; nothing is uploaded. */
    public static int drawn;
    public static final List<BufferBuilder.RenderedBuffer> DRAWN = new ArrayList<>();

    public static void drawWithShader(BufferBuilder.RenderedBuffer buffer) {
        drawn++;
        DRAWN.add(buffer);
    }
}
