// Stand-in for Minecraft (client): com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator, only the members this mod calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Wraps the crumbling buffer; as drawing does nothing, it only passes calls on. */
public class SheetedDecalTextureGenerator implements VertexConsumer {
    private final VertexConsumer delegate;

    public SheetedDecalTextureGenerator(VertexConsumer delegate, Matrix4f pose, Matrix3f normal, float textureScale) {
        this.delegate = delegate;
    }

    @Override
    public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
        delegate.m_252986_(pose, x, y, z);
        return this;
    }
}
