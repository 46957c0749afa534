// Stand-in for Minecraft (client): net.minecraft.client.renderer.MultiBufferSource, only the members this mod calls.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    /** getBuffer */
    VertexConsumer m_6299_(RenderType type);

    /** Hands out one buffer per render type until its batch ends; drawing does nothing. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, VertexConsumer> open = new LinkedHashMap<>();
        /** Number of batches ended, for the curious host. */
        public int batchesEnded;

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return open.computeIfAbsent(type, t -> new VertexConsumer() {});
        }

        /** endBatch() */
        public void m_109911_() {
            batchesEnded += open.size();
            open.clear();
        }

        /** endBatch(RenderType) */
        public void m_109912_(RenderType type) {
            if (open.remove(type) != null) batchesEnded++;
        }
    }
}
