// Stand-in for Minecraft (client): com.mojang.blaze3d.vertex.VertexConsumer, only the members this mod calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Drawing does nothing here: every call returns this. */
public interface VertexConsumer {
    /** vertex(Matrix4f, float, float, float) */
    default VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) { return this; }

    default VertexConsumer vertex(Matrix4f pose, float x, float y, float z) { return m_252986_(pose, x, y, z); }

    /** color(int, int, int, int) */
    default VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }

    /** color(float, float, float, float) */
    default VertexConsumer m_85950_(float r, float g, float b, float a) { return this; }

    default VertexConsumer color(float r, float g, float b, float a) { return m_85950_(r, g, b, a); }

    /** uv */
    default VertexConsumer m_7421_(float u, float v) { return this; }

    /** overlayCoords(int) */
    default VertexConsumer m_86008_(int packed) { return this; }

    /** uv2(int) */
    default VertexConsumer m_85969_(int packed) { return this; }

    /** normal(Matrix3f, float, float, float) */
    default VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z) { return this; }

    /** endVertex */
    default void m_5752_() {}

    default void endVertex() { m_5752_(); }
}
