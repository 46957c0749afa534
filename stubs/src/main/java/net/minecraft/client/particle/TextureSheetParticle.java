// Stand-in for Minecraft (client): net.minecraft.client.particle.TextureSheetParticle, only the members this mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** A camera-facing quad showing one sprite of a sheet. */
public abstract class TextureSheetParticle extends Particle {
    /** quadSize (SingleQuadParticle), sprite */
    protected float f_107663_;
    protected TextureAtlasSprite f_108321_;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        this.f_107663_ = 0.1F * (f_107223_.m_188501_() * 0.5F + 0.5F) * 2.0F;
    }

    /** pickSprite */
    public void m_108335_(SpriteSet sprites) {
        f_108321_ = sprites.m_213979_(f_107223_);
    }

    /** setSpriteFromAge */
    public void m_108339_(SpriteSet sprites) {
        if (!f_107220_) f_108321_ = sprites.m_5819_(f_107224_, f_107225_);
    }
}
