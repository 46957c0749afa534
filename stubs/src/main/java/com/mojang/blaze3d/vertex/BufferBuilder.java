// Stand-in for Minecraft (client): com.mojang.blaze3d.vertex.BufferBuilder, only the members this mod calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

/** Keeps only the draw mode, format and vertex count; nothing reaches a GPU. */
public class BufferBuilder implements VertexConsumer {
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private int vertices;
    private boolean building;

    public void begin(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        this.building = true;
        this.mode = mode;
        this.format = format;
        this.vertices = 0;
    }

    @Override
    public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
        vertices++;
        return this;
    }

    public RenderedBuffer end() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        return new RenderedBuffer(mode, format, vertices);
    }

    public record RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {}
}
