// Stand-in for Forge: net.minecraftforge.client.event.RenderNameTagEvent, only the members this mod calls.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/** Posted before a name tag is drawn; a DENY result hides it, ALLOW forces it. */
public class RenderNameTagEvent extends net.minecraftforge.event.entity.EntityEvent {
    public RenderNameTagEvent(Entity entity, Component content, EntityRenderer<?> entityRenderer, PoseStack poseStack,
                              MultiBufferSource multiBufferSource, int packedLight, float partialTick) {
        super(entity);
    }
}
