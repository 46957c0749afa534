// Stand-in for Minecraft (client): net.minecraft.client.renderer.RenderBuffers, only the members this mod calls.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();
    private final MultiBufferSource.BufferSource crumblingBufferSource = new MultiBufferSource.BufferSource();

    /** bufferSource */
    public MultiBufferSource.BufferSource m_110104_() {
        return bufferSource;
    }

    /** crumblingBufferSource */
    public MultiBufferSource.BufferSource m_110108_() {
        return crumblingBufferSource;
    }
}
