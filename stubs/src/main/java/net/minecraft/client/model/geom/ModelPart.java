// Stand-in for Minecraft (client): net.minecraft.client.model.geom.ModelPart, only the members this mod calls.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

import org.joml.Quaternionf;

import com.mojang.blaze3d.vertex.PoseStack;

/** A model part's pose (pixels and radians) and its children; there is no cube geometry here. */
public final class ModelPart {
    public float f_104200_, f_104201_, f_104202_;
    public float f_104203_, f_104204_, f_104205_;
    public boolean f_104207_ = true;
    private final Map<String, ModelPart> children;

    public ModelPart(Map<String, ModelPart> children) {
        this.children = new HashMap<>(children);
    }

    public ModelPart() {
        this(Map.of());
    }

    /** getChild; a part without geometry is made on first request */
    public ModelPart m_171324_(String name) {
        return children.computeIfAbsent(name, n -> new ModelPart());
    }

    /** copyFrom */
    public void m_104315_(ModelPart other) {
        f_104200_ = other.f_104200_;
        f_104201_ = other.f_104201_;
        f_104202_ = other.f_104202_;
        f_104203_ = other.f_104203_;
        f_104204_ = other.f_104204_;
        f_104205_ = other.f_104205_;
    }

    /** render; there is no geometry to draw */
    public void m_104301_(PoseStack pose, com.mojang.blaze3d.vertex.VertexConsumer consumer, int packedLight, int packedOverlay) {}

    /** translateAndRotate */
    public void m_104299_(PoseStack pose) {
        pose.m_252880_(f_104200_ / 16F, f_104201_ / 16F, f_104202_ / 16F);
        if (f_104203_ != 0F || f_104204_ != 0F || f_104205_ != 0F) {
            pose.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
    }
}
