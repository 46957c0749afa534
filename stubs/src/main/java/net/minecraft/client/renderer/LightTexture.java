// Stand-in for Minecraft (client): net.minecraft.client.renderer.LightTexture, only the members this mod calls.
package net.minecraft.client.renderer;

public class LightTexture {
    /** pack(blockLight, skyLight) */
    public static int m_109885_(int block, int sky) {
        return block << 4 | sky << 20;
    }

    /** block(packed) */
    public static int m_109883_(int packed) {
        return packed >> 4 & 0xFFFF;
    }

    /** sky(packed) */
    public static int m_109894_(int packed) {
        return packed >> 20 & 0xFFFF;
    }
}
