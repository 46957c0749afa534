// Stand-in for Minecraft (client): net.minecraft.client.model.geom.builders.PartDefinition, only the members this mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

public class PartDefinition {
    private final List<CubeListBuilder.Box> boxes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(List<CubeListBuilder.Box> boxes, PartPose pose) {
        this.boxes = List.copyOf(boxes);
        this.pose = pose;
    }

    /** addOrReplaceChild */
    public PartDefinition m_171599_(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(cubes.boxes, pose);
        // Replacing an existing name drops the old child's own children here, whereas Minecraft
        // moves them onto the new child.
        children.put(name, child);
        return child;
    }

    /** bake: the part tree with its poses (the boxes carry no geometry here) */
    public ModelPart m_171583_(int texWidth, int texHeight) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.m_171583_(texWidth, texHeight)));
        ModelPart part = new ModelPart(baked);
        part.f_104200_ = pose.x();
        part.f_104201_ = pose.y();
        part.f_104202_ = pose.z();
        part.f_104203_ = pose.xRot();
        part.f_104204_ = pose.yRot();
        part.f_104205_ = pose.zRot();
        return part;
    }
}
