// Stand-in for Minecraft (client): net.minecraft.client.model.geom.builders.CubeListBuilder, only the members this mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

/** The boxes of one part: texture offset, origin and size in pixels. */
public class CubeListBuilder {
    public record Box(int texU, int texV, float x, float y, float z, float w, float h, float d) {}

    final List<Box> boxes = new ArrayList<>();
    private int texU, texV;

    /** create */
    public static CubeListBuilder m_171558_() {
        return new CubeListBuilder();
    }

    /** texOffs */
    public CubeListBuilder m_171514_(int u, int v) {
        texU = u;
        texV = v;
        return this;
    }

    /** addBox */
    public CubeListBuilder m_171481_(float x, float y, float z, float w, float h, float d) {
        boxes.add(new Box(texU, texV, x, y, z, w, h, d));
        return this;
    }
}
