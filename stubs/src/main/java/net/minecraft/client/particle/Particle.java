// Stand-in for Minecraft (client): net.minecraft.client.particle.Particle, only the members this mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** A client particle: position, motion, age and colour; tick moves it (no block collisions) and ages it. */
public abstract class Particle {
    protected final ClientLevel f_107208_;
    /** xo, yo, zo, x, y, z, xd, yd, zd */
    protected double f_107209_, f_107210_, f_107211_;
    protected double f_107212_, f_107213_, f_107214_;
    protected double f_107215_, f_107216_, f_107217_;
    /** hasPhysics, removed */
    protected boolean f_107219_ = true;
    protected boolean f_107220_;
    protected final RandomSource f_107223_ = RandomSource.m_216327_();
    /** age, lifetime, gravity */
    protected int f_107224_;
    protected int f_107225_;
    protected float f_107226_;
    /** rCol, gCol, bCol, alpha, roll, oRoll, friction */
    protected float f_107227_ = 1.0F, f_107228_ = 1.0F, f_107229_ = 1.0F, f_107230_ = 1.0F;
    protected float f_107231_;
    protected float f_107204_;
    protected float f_172258_ = 0.98F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.f_107208_ = level;
        this.f_107209_ = this.f_107212_ = x;
        this.f_107210_ = this.f_107213_ = y;
        this.f_107211_ = this.f_107214_ = z;
        this.f_107225_ = (int) (4.0F / (f_107223_.m_188501_() * 0.9F + 0.1F));
    }

    /** tick */
    public void m_5989_() {
        f_107209_ = f_107212_;
        f_107210_ = f_107213_;
        f_107211_ = f_107214_;
        if (f_107224_++ >= f_107225_) {
            m_107274_();
            return;
        }
        f_107216_ -= 0.04 * f_107226_;
        f_107212_ += f_107215_;
        f_107213_ += f_107216_;
        f_107214_ += f_107217_;
        f_107215_ *= f_172258_;
        f_107216_ *= f_172258_;
        f_107217_ *= f_172258_;
    }

    /** remove */
    public void m_107274_() {
        f_107220_ = true;
    }

    /** getLightColor */
    protected int m_6355_(float partialTick) {
        return LevelRenderer.m_109541_(f_107208_, BlockPos.m_274561_(f_107212_, f_107213_, f_107214_));
    }

    /** getRenderType */
    public abstract ParticleRenderType m_7556_();
}
