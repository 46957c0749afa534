/*
 * Defines two client particles, each with a provider that builds it from a sprite set and passes
 * the spawn velocity through. Smoke grows, fades in and then out, turns slowly and keeps some
 * block light. Trail is a short fullbright streak that shrinks and fades. Both recompute size and
 * alpha every tick from their progress u.
 */
package com.calnotia.aylelrpgspells.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class SoulParticles {
    private SoulParticles() {
    }

    public static final class Smoke extends TextureSheetParticle {
        private final SpriteSet sprites;
        private final float startSize;
        private final float endSize;

        Smoke(ClientLevel level, double x, double y, double z, double vx, double vy, double vz,
              SpriteSet sprites) {
            super(level, x, y, z);
            this.f_107215_ = vx;
            this.f_107216_ = vy;
            this.f_107217_ = vz;
            this.sprites = sprites;
            // Smoke lasts 28 to 45 ticks and grows from 0.22 to 0.34 up to 2.8 to 3.8 times its
            // start size. A start of 0.3 with factor 3 ends at 0.9.
            this.f_107225_ = 28 + this.f_107223_.m_188503_(18);
            this.startSize = 0.22f + this.f_107223_.m_188501_() * 0.12f;
            this.endSize = this.startSize * (2.8f + this.f_107223_.m_188501_());
            this.f_107663_ = this.startSize;
            this.f_172258_ = 0.93f;
            this.f_107226_ = -0.006f;
            this.f_107219_ = false;
            // The colour is 0.58, 0.84, 0.89 times one shared tint of 0.88 to 1. Alpha starts at 0
            // so the particle fades in.
            float tint = 0.88f + this.f_107223_.m_188501_() * 0.12f;
            this.f_107227_ = 0.58f * tint;
            this.f_107228_ = 0.84f * tint;
            this.f_107229_ = 0.89f * tint;
            this.f_107230_ = 0.0f;
            // A random start angle in radians is copied into f_107204_, as tick does before each
            // 0.025 step, so the first frame does not interpolate from zero.
            this.f_107231_ = this.f_107223_.m_188501_() * 6.2831855f;
            this.f_107204_ = this.f_107231_;
            m_108339_(sprites);
        }

        @Override
        public void m_5989_() {
            super.m_5989_();
            // A particle that super's tick has removed gets no further update.
            if (this.f_107220_) {
                return;
            }
            // The sprite is chosen again from the set every tick; Trail chooses only once.
            m_108339_(this.sprites);
            float u = this.f_107224_ / (float) this.f_107225_;
            this.f_107663_ = this.startSize + (this.endSize - this.startSize) * u;
            // Alpha climbs to 0.75 over the first 15% of life, then falls linearly to 0 at the
            // end; both pieces meet at 0.75 at u = 0.15. At u = 0.5 alpha is about 0.44.
            this.f_107230_ = u < 0.15f ? (u / 0.15f) * 0.75f : 0.75f * (1.0f - u) / 0.85f;
            this.f_107204_ = this.f_107231_;
            this.f_107231_ += 0.025f;
        }

        @Override
        public ParticleRenderType m_7556_() {
            return ParticleRenderType.f_107431_;
        }

        @Override
        public int m_6355_(float partialTick) {
            // Keeps the sampled sky light but raises block light to at least 11, so the smoke
            // stays visible in dark places.
            int base = super.m_6355_(partialTick);
            return LightTexture.m_109885_(Math.max(LightTexture.m_109883_(base), 11),
                    LightTexture.m_109894_(base));
        }

        /**
         * One sprite set is shared by every Smoke this provider creates.
         */
        public static final class Provider implements ParticleProvider<SimpleParticleType> {
            private final SpriteSet sprites;

            public Provider(SpriteSet sprites) {
                this.sprites = sprites;
            }

            @Override
            public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                    double vx, double vy, double vz) {
                return new Smoke(level, x, y, z, vx, vy, vz, this.sprites);
            }
        }
    }

    public static final class Trail extends TextureSheetParticle {
        private final float startSize;

        Trail(ClientLevel level, double x, double y, double z, double vx, double vy, double vz,
              SpriteSet sprites) {
            super(level, x, y, z);
            this.f_107215_ = vx;
            this.f_107216_ = vy;
            this.f_107217_ = vz;
            // Trail lasts 10 to 15 ticks and starts at a size of 0.11 to 0.18.
            this.f_107225_ = 10 + this.f_107223_.m_188503_(6);
            this.startSize = 0.11f + this.f_107223_.m_188501_() * 0.07f;
            this.f_107663_ = this.startSize;
            this.f_172258_ = 0.85f;
            this.f_107226_ = 0.0f;
            this.f_107219_ = false;
            float tint = 0.9f + this.f_107223_.m_188501_() * 0.1f;
            this.f_107227_ = 0.42f * tint;
            this.f_107228_ = 0.88f * tint;
            this.f_107229_ = 0.96f * tint;
            this.f_107230_ = 0.95f;
            // The sprite is picked here once and tick never changes it.
            m_108335_(sprites);
        }

        @Override
        public void m_5989_() {
            super.m_5989_();
            if (this.f_107220_) {
                return;
            }
            float u = this.f_107224_ / (float) this.f_107225_;
            // Size shrinks to 15% of its start and alpha falls from 0.95 to 0, both linear in u.
            // At u = 0.5 that is 0.575 of the start size and alpha 0.475.
            this.f_107663_ = this.startSize * (1.0f - u * 0.85f);
            this.f_107230_ = 0.95f * (1.0f - u);
        }

        @Override
        public ParticleRenderType m_7556_() {
            return ParticleRenderType.f_107431_;
        }

        @Override
        public int m_6355_(float partialTick) {
            // Full block and sky brightness.
            return 15728880;
        }

        /**
         * One sprite set is shared by every Trail this provider creates.
         */
        public static final class Provider implements ParticleProvider<SimpleParticleType> {
            private final SpriteSet sprites;

            public Provider(SpriteSet sprites) {
                this.sprites = sprites;
            }

            @Override
            public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                    double vx, double vy, double vz) {
                return new Trail(level, x, y, z, vx, vy, vz, this.sprites);
            }
        }
    }
}
