// Stand-in for Minecraft (client): net.minecraft.client.model.geom.builders.PartPose, only the members this mod calls.
package net.minecraft.client.model.geom.builders;

/** A part's pivot (pixels) and rotation (radians). */
public record PartPose(float x, float y, float z, float xRot, float yRot, float zRot) {
    /** ZERO */
    public static final PartPose f_171404_ = new PartPose(0, 0, 0, 0, 0, 0);

}
