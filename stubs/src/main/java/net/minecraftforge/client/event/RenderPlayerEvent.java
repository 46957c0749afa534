// Stand-in for Forge: net.minecraftforge.client.event.RenderPlayerEvent, only the members this mod calls.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.player.Player;

/** Posted around drawing a player; cancelling Pre skips it. */
public abstract class RenderPlayerEvent extends net.minecraftforge.event.entity.player.PlayerEvent {
    private final float partialTick;

    /**
     * Only the partial tick is kept; Forge also stores the renderer, pose stack, buffer source and
     * packed light with getters, which this stub drops.
     */
    protected RenderPlayerEvent(Player player, PlayerRenderer renderer, float partialTick, PoseStack poseStack,
                                MultiBufferSource multiBufferSource, int packedLight) {
        super(player);
        this.partialTick = partialTick;
    }

    public float getPartialTick() {
        return partialTick;
    }

    @net.minecraftforge.eventbus.api.Cancelable
    public static class Pre extends RenderPlayerEvent {
        public Pre(Player player, PlayerRenderer renderer, float partialTick, PoseStack poseStack,
                   MultiBufferSource multiBufferSource, int packedLight) {
            super(player, renderer, partialTick, poseStack, multiBufferSource, packedLight);
        }
    }

    public static class Post extends RenderPlayerEvent {
        public Post(Player player, PlayerRenderer renderer, float partialTick, PoseStack poseStack,
                    MultiBufferSource multiBufferSource, int packedLight) {
            super(player, renderer, partialTick, poseStack, multiBufferSource, packedLight);
        }
    }
}
