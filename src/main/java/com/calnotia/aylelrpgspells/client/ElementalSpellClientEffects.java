/*
 * Draws the client-side visuals for lightning, earth, wind and arcane spells. receive sends kinds
 * 40 and up to the arcane renderer and kinds 20 to 39 to the water renderer; every other kind with
 * a lifetime becomes a timed Fx entry. onCastState keeps a Charge for casters who are charging one
 * of three spells. At the AFTER_PARTICLES render stage both lists are walked and each entry goes,
 * by kind, to a draw method that emits billboards, beams, flat decals and solid meshes through
 * FrostMeshes. The client tick removes expired entries, and logging out or losing the level clears
 * them. The PTS and LINE scratch arrays are shared by all helpers, so a point set must be drawn
 * before the next helper refills it.
 */
package com.calnotia.aylelrpgspells.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

/**
 * Client-side rendering of the lightning, earth, wind and arcane spell effects, built from
 * FrostMeshes primitives. Water and arcane kinds are forwarded to their own renderers.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "aylelrpgspells", value = Dist.CLIENT)
public final class ElementalSpellClientEffects {
    // lightning: gold/yellow, white-hot core
    private static final float EL_R = 1.0F, EL_G = 0.86F, EL_B = 0.28F;
    /**
     * Pairs with the EL colour: drawPts uses EL for the wide outer glow of a bolt and this
     * near-white for its thin inner core. The CORE sprites use it too.
     */
    private static final float ELW_R = 1.0F, ELW_G = 0.98F, ELW_B = 0.86F;
    // earth: brown dust, orange crack glow
    private static final float DU_R = 0.56F, DU_G = 0.42F, DU_B = 0.27F;
    /**
     * Used only by cracks, for the additive glow pass laid over the dark crack decal.
     */
    private static final float GE_R = 1.0F, GE_G = 0.62F, GE_B = 0.25F;
    // wind: blue-white
    private static final float WI_R = 0.93F, WI_G = 0.97F, WI_B = 1.0F;
    /**
     * WB tints the additive glow pass of windLine and the ground rings. WI colours the translucent
     * streaks and the haze.
     */
    private static final float WB_R = 0.7F, WB_G = 0.86F, WB_B = 1.0F;
    // leaves: green
    private static final float LF_R = 0.42F, LF_G = 0.66F, LF_B = 0.25F;
    // arcane: violet, pink, white
    private static final float AR_R = 0.55F, AR_G = 0.22F, AR_B = 1.0F;

    /**
     * Pink alternates with AR violet. Odd-indexed converge orbs and the first helix strand of the
     * beam use it.
     */
    private static final float AP_R = 1.0F, AP_G = 0.5F, AP_B = 0.95F;
    /**
     * Near-white used for arcane cores, the second helix strand and every third burst particle.
     */
    private static final float AW_R = 0.96F, AW_G = 0.9F, AW_B = 1.0F;

    /**
     * The three vanilla block textures are drawn with RenderType.m_110458_ rather than the
     * FrostMeshes light or translucent types. They give the spikes, the debris cubes and shards,
     * and the leaf billboards a solid look.
     */
    private static final ResourceLocation STONE = new ResourceLocation("minecraft", "textures/block/dripstone_block.png");
    private static final ResourceLocation DIRT = new ResourceLocation("minecraft", "textures/block/coarse_dirt.png");
    private static final ResourceLocation LEAVES = new ResourceLocation("minecraft", "textures/block/oak_leaves.png");

    /**
     * Builds a path in the mod namespace under textures/effect. For example, "element_crack" gives
     * aylelrpgspells:textures/effect/element_crack.png.
     */
    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/effect/" + name + ".png");
    }

    private static final ResourceLocation CRACK = tex("element_crack");
    private static final ResourceLocation SCORCH = tex("element_scorch");

    /**
     * One queued effect. kind picks the draw method, t0 and t1 are its start and end in seconds on
     * the now() clock, ids are entity ids, x/y/z is the fixed origin, f holds extra numbers whose
     * meaning depends on kind, and seed drives every random choice. The mutable fields hold
     * per-effect state that the draw methods update frame to frame.
     */
    private static final class Fx {
        final byte kind;
        final float t0;
        final float t1;
        final int[] ids;
        final float x, y, z;
        final float[] f;
        final long seed;
        /**
         * Starts equal to the origin, so a method that calls follow still has a position while its
         * entity is not loaded.
         */
        float lx, ly, lz;
        boolean flag;
        /**
         * -1 means no landing has been seen yet. drawSpike sets it once and compares it with zero
         * afterwards.
         */
        float landT = -1F;
        /**
         * Allocated on demand. drawChain keeps three floats per id here (the last seen link
         * positions), while prepareRift keeps one ground height per rock step.
         */
        float[] ground;

        Fx(byte kind, float t0, float t1, int[] ids, float x, float y, float z, float[] f, long seed) {
            this.kind = kind;
            this.t0 = t0;
            this.t1 = t1;
            this.ids = ids;
            this.x = x;
            this.y = y;
            this.z = z;
            this.f = f;
            this.seed = seed;
            this.lx = x;
            this.ly = y;
            this.lz = z;
        }

        /**
         * Reads an optional payload value and falls back when the array is too short. For example,
         * with f = {2.5}, f(0, 1) gives 2.5 and f(1, 0) gives 0.
         */
        float f(int i, float def) {
            return i < f.length ? f[i] : def;
        }
    }

    /**
     * A caster's charge for one spell id. It is drawn between t0 and t1, and at most one exists
     * per caster.
     */
    private record Charge(UUID player, String spell, float t0, float t1) {
    }

    /**
     * Active effects, drawn in insertion order. They are added by receive and removed by
     * onClientTick or onLoggingOut.
     */
    private static final List<Fx> FX = new ArrayList<>();
    private static final List<Charge> CHARGES = new ArrayList<>();
    /**
     * Post-incremented into every seed that is not passed in, so two effects spawned at the same x
     * and z still get different random layouts.
     */
    private static int counter;

    /**
     * Private constructor; the class has only static members.
     */
    private ElementalSpellClientEffects() {
    }

    /**
     * The shared clock in seconds: level time in ticks plus the partial tick, divided by 20. For
     * example, 2400 ticks with partial 0.5 gives 120.025. With no level it returns 0. Every t0 and
     * t1 comes from this clock, so render and tick code compare them directly. Ticks count from
     * base, moved only while both lists are empty, so the float keeps its precision.
     */
    private static long base;

    private static float now(float partial) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return 0F;
        if (FX.isEmpty() && CHARGES.isEmpty()) base = level.m_46467_();
        return ((level.m_46467_() - base) + partial) / 20F;
    }

    /**
     * Kinds 40 and up go to the arcane renderer, and 20 to 39 to the water renderer. Kinds not
     * listed in the lifetime switch, such as 0, 2, 7 or negative values, get lifetime 0 and are
     * dropped.
     */
    public static void receive(byte kind, int[] ids, double x, double y, double z, float[] f) {
        if (kind >= 40) {
            ArcaneSpellClientEffects.receive(kind, ids, x, y, z, f);
            return;
        }
        if (kind >= 20) {
            WaterMageSpellClientEffects.receive(kind, ids, x, y, z, f);
            return;
        }
        float t = now(0F);
        // Lifetimes in seconds; some come from the payload. Kind 4 uses f[0] + 0.4, so f[0] = 1
        // gives 1.4. Kind 6 uses 0.6 + f[3] + 1.2, so f[3] = 0.6 gives 2.4. Kind 10 uses 0.4 +
        // f[0] + 0.3, and kind 12 uses f[0] + 0.2.
        float life = switch (kind) {
            case 1 -> 2.4F;
            case 3 -> 2.4F;
            case 4 -> f.length > 0 ? f[0] + 0.4F : 1.4F;
            case 5 -> 4.0F;
            case 6 -> 0.6F + (f.length > 3 ? f[3] : 0.6F) + 1.2F;
            case 8 -> 0.6F;
            case 9 -> 1.4F;
            case 10 -> 0.4F + (f.length > 0 ? f[0] : 0.5F) + 0.3F;
            case 11 -> 0.3F;
            case 12 -> (f.length > 0 ? f[0] : 1F) + 0.2F;
            case 13 -> 1.5F;
            default -> 0F;
        };
        if (life <= 0F) return;
        // A rift takes its seed from f[4] when present, truncated to long. Every other effect
        // mixes the bits of x*13 + z*7 with the post-incremented counter.
        long seed = kind == 6 && f.length > 4
                ? (long) f[4]
                : Double.doubleToLongBits(x * 13 + z * 7) ^ counter++;
        Fx fx = new Fx(kind, t, t + life, ids, (float) x, (float) y, (float) z, f, seed);
        // Samples the ground heights once, at spawn. This has to happen before the entry is
        // listed, because drawRift loops over fx.ground with no null check.
        if (kind == 6) prepareRift(fx);
        FX.add(fx);
    }

    /**
     * Forwards to the water and arcane renderers first, then removes any charge this caster
     * already has. A new start therefore replaces the old charge, and a stop only removes it. Only
     * lightning, chain_lightning and wind_spiral create a charge here.
     */
    public static void onCastState(UUID caster, String spellId, int durationTicks, boolean start) {
        WaterMageSpellClientEffects.onCastState(caster, spellId, durationTicks, start);
        ArcaneSpellClientEffects.onCastState(caster, spellId, durationTicks, start);
        CHARGES.removeIf(c -> c.player.equals(caster));
        if (!start) return;
        if (!"lightning".equals(spellId) && !"chain_lightning".equals(spellId) && !"wind_spiral".equals(spellId)) {
            return;
        }
        float t = now(0F);
        // Converts ticks to seconds, with at least one tick plus 0.05 s of slack. For example, 20
        // ticks ends at t + 1.05, and 0 ticks ends at t + 0.1.
        CHARGES.add(new Charge(caster, spellId, t, t + Math.max(1, durationTicks) / 20F + 0.05F));
    }

    /**
     * Returns early unless this is the AFTER_PARTICLES stage and something is queued. Charges are
     * drawn before effects. The closing calls restore the pose pushed here and finish the shared
     * buffer source, so all geometry queued during this stage is flushed before the method
     * returns.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || (FX.isEmpty() && CHARGES.isEmpty())) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        // The partial tick serves two purposes: it gives sub-tick time through now(partial), and
        // it is passed in Ctx for interpolating entity positions.
        float partial = event.getPartialTick();
        float t = now(partial);
        Vec3 cam = event.getCamera().m_90583_();
        Quaternionf camRot = event.getCamera().m_253121_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        pose.m_85836_();
        // Translating by the negated camera position lets every helper pass world coordinates
        // straight to FrostMeshes.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Ctx c = new Ctx(level, pose, buffers, camRot, (float) cam.f_82479_, (float) cam.f_82480_, (float) cam.f_82481_, partial);

        for (Charge ch : CHARGES) drawCharge(c, ch, t);
        for (Fx fx : FX) {
            switch (fx.kind) {
                case 1 -> drawBall(c, fx, t);
                case 3 -> drawChain(c, fx, t);
                case 4 -> drawWarn(c, fx, t);
                case 5 -> drawSpike(c, fx, t);
                case 6 -> drawRift(c, fx, t);
                case 8 -> drawWindHit(c, fx, t);
                case 9 -> drawGust(c, fx, t);
                case 10 -> drawChoc(c, fx, t);
                case 11 -> drawReflect(c, fx, t);
                case 12 -> drawConverge(c, fx, t);
                case 13 -> drawBeam(c, fx, t);
                default -> {}
            }
        }
        pose.m_85849_();
        buffers.m_109911_();
    }

    /**
     * Per-frame draw state. ex, ey and ez are the camera position, which the beam helpers use to
     * face ribbons toward the viewer. partial is 0 when drawTornado builds its own Ctx.
     */
    private record Ctx(ClientLevel level, PoseStack pose, MultiBufferSource buffers, Quaternionf cam,
                       float ex, float ey, float ez, float partial) {
    }

    /**
     * Additive billboard. The light buffer takes colour only, so alpha is folded into the colour:
     * a = 0.5 halves the brightness. Returns early when a <= 0.
     */
    private static void glow(Ctx c, ResourceLocation tex, float x, float y, float z, float size, float angle,
                             float r, float g, float b, float a) {
        if (a <= 0F) return;
        FrostMeshes.billboard(FrostMeshes.light(c.buffers, tex), c.pose, c.cam, x, y, z, size, angle,
                r * a, g * a, b * a);
    }

    /**
     * Translucent billboard for mist and dust. The colour stays as given and alpha is passed
     * separately, capped at 1. Returns early when a <= 0.
     */
    private static void haze(Ctx c, ResourceLocation tex, float x, float y, float z, float size, float angle,
                             float r, float g, float b, float a) {
        if (a <= 0F) return;
        FrostMeshes.billboard(FrostMeshes.translucent(c.buffers, tex), c.pose, c.cam, x, y, z, size, angle,
                r, g, b, Math.min(1F, a));
    }

    /**
     * Additive STREAK ribbon from a to b with width w, turned toward the camera position held in
     * Ctx. The colour is premultiplied by alpha, as in glow.
     */
    private static void glowBeam(Ctx c, float ax, float ay, float az, float bx, float by, float bz,
                                 float w, float r, float g, float b, float a) {
        if (a <= 0F) return;
        FrostMeshes.beam(FrostMeshes.light(c.buffers, FrostMeshes.STREAK), c.pose.m_85850_(), ax, ay, az, bx, by, bz,
                c.ex, c.ey, c.ez, w, r * a, g * a, b * a);
    }

    /**
     * Additive flat decal with half-size half, rotated by ang. It is used for ground rings and
     * crack glow.
     */
    private static void glowFlat(Ctx c, ResourceLocation tex, float x, float y, float z, float half,
                                 float ang, float r, float g, float b, float a) {
        if (a <= 0F) return;
        FrostMeshes.flat(FrostMeshes.light(c.buffers, tex), c.pose.m_85850_(), x, y, z, half, ang,
                r * a, g * a, b * a);
    }

    /**
     * Translucent counterpart of glowFlat, used for the scorch and crack stains.
     */
    private static void darkFlat(Ctx c, ResourceLocation tex, float x, float y, float z, float half,
                                 float ang, float r, float g, float b, float a) {
        if (a <= 0F) return;
        FrostMeshes.flat(FrostMeshes.translucent(c.buffers, tex), c.pose.m_85850_(), x, y, z, half, ang,
                r, g, b, Math.min(1F, a));
    }

    /**
     * Samples packed light at the block half a unit above the point. A point on a block's top face
     * therefore reads the space above rather than inside the block. Only the solid meshes use
     * this.
     */
    private static int lightAt(Ctx c, float x, float y, float z) {
        return LevelRenderer.m_109541_(c.level, BlockPos.m_274561_(x, y + 0.5, z));
    }

    /** Shared point buffer for bolts and arcs (up to 32 points). */
    private static final float[] PTS = new float[96];

    /**
     * Fills PTS with a jagged line from a to b and returns the point count. n is capped at 31 so
     * that n + 1 points fit the 96 floats. Endpoints are exact; interior points are pushed
     * sideways in the plane perpendicular to the line. When a and b almost coincide, it writes
     * just the two endpoints.
     */
    private static int boltPts(float ax, float ay, float az, float bx, float by, float bz,
                               long seed, int n, float jit) {
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        float len = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
        n = Math.min(n, 31);
        if (len < 0.001F) {
            PTS[0] = ax;
            PTS[1] = ay;
            PTS[2] = az;
            PTS[3] = bx;
            PTS[4] = by;
            PTS[5] = bz;
            return 2;
        }
        dx /= len;
        dy /= len;
        dz /= len;
        float p1x, p1y, p1z;
        // Picks a vector perpendicular to the direction. It uses the horizontal (-dz, 0, dx)
        // unless the direction is nearly vertical, where that vector would shrink toward zero, and
        // then uses (0, dz, -dy) instead. p2 = d × p1 completes the frame.
        if (Math.abs(dy) < 0.9F) {
            p1x = -dz;
            p1y = 0;
            p1z = dx;
        } else {
            p1x = 0;
            p1y = dz;
            p1z = -dy;
        }
        float pl = Mth.m_14116_(p1x * p1x + p1y * p1y + p1z * p1z);
        p1x /= pl;
        p1y /= pl;
        p1z /= pl;
        float p2x = dy * p1z - dz * p1y, p2y = dz * p1x - dx * p1z, p2z = dx * p1y - dy * p1x;
        // Shortens the jitter for short bolts. The factor is len/1.5 + 0.4, capped at 1: length
        // 0.6 gives 0.8 of jit, and any length of 0.9 or more gives the full amount.
        float scale = jit * Math.min(1F, len / 1.5F + 0.4F);
        PTS[0] = ax;
        PTS[1] = ay;
        PTS[2] = az;
        for (int i = 1; i < n; i++) {
            float x = i / (float) n;
            // The offset follows sin(pi*x)^0.6, so it is zero at the ends and largest mid-bolt.
            // With n = 6, point 3 sits at x = 0.5 and gets the full scale, while point 1 gets
            // 0.5^0.6 ≈ 0.66 of it.
            float s = (float) Math.pow(Mth.m_14031_(3.1415927F * x), 0.6) * scale;
            float u = FrostMeshes.rand(seed, i, 0) * 2F - 1F;
            float v = FrostMeshes.rand(seed, i, 1) * 2F - 1F;
            PTS[i * 3] = ax + dx * len * x + (p1x * u + p2x * v) * s;
            PTS[i * 3 + 1] = ay + dy * len * x + (p1y * u + p2y * v) * s;
            PTS[i * 3 + 2] = az + dz * len * x + (p1z * u + p2z * v) * s;
        }
        PTS[n * 3] = bx;
        PTS[n * 3 + 1] = by;
        PTS[n * 3 + 2] = bz;
        return n + 1;
    }

    /**
     * Draws count - 1 segments from PTS in two passes: a glow 4.5 times wider at 55% alpha in the
     * outer colour, then a thin core in the second colour. A count below 2 draws nothing.
     */
    private static void drawPts(Ctx c, int count, float width, float a, float r, float g, float b,
                                float wr, float wg, float wb) {
        if (a <= 0F) return;
        for (int i = 0; i < count - 1; i++) {
            int k = i * 3, m = k + 3;
            glowBeam(c, PTS[k], PTS[k + 1], PTS[k + 2], PTS[m], PTS[m + 1], PTS[m + 2],
                    width * 4.5F, r, g, b, 0.55F * a);
            glowBeam(c, PTS[k], PTS[k + 1], PTS[k + 2], PTS[m], PTS[m + 1], PTS[m + 2],
                    width, wr, wg, wb, a);
        }
    }

    /**
     * Draws the trunk, then up to branches forks. Each fork calls boltPts again, which overwrites
     * PTS, so the trunk points are first copied into a local array and fork origins are read from
     * that copy. Trunks with fewer than 5 points get no forks.
     */
    private static void bolt(Ctx c, float ax, float ay, float az, float bx, float by, float bz,
                             long seed, float width, float a, int n, float jit, int branches) {
        int count = boltPts(ax, ay, az, bx, by, bz, seed, n, jit);
        drawPts(c, count, width, a, EL_R, EL_G, EL_B, ELW_R, ELW_G, ELW_B);
        if (count < 5 || branches <= 0) return;
        float len = Mth.m_14116_((bx - ax) * (bx - ax) + (by - ay) * (by - ay) + (bz - az) * (bz - az));
        float[] trunk = new float[count * 3];
        System.arraycopy(PTS, 0, trunk, 0, count * 3);
        for (int k = 0; k < branches; k++) {
            // The fork origin is index 2 plus a seeded share of count - 4, which keeps forks off
            // the first two points.
            int i = 2 + (int) (FrostMeshes.rand(seed * 7 + 1, k, 0) * (count - 4));
            float dx = FrostMeshes.rand(seed, k, 3) * 2F - 1F;
            float dy = FrostMeshes.rand(seed, k, 4) * 1.4F - 0.6F;
            float dz = FrostMeshes.rand(seed, k, 5) * 2F - 1F;
            float dl = Mth.m_14116_(dx * dx + dy * dy + dz * dz) + 1e-4F;
            // Dividing by dl turns the random direction into a unit vector. The base length 0.25
            // to 0.6 is multiplied by min(1.5, len/2 + 0.3); for example, a trunk of length 4
            // gives min(1.5, 2.3) = 1.5.
            float l = (0.25F + 0.35F * FrostMeshes.rand(seed, k, 6)) * Math.min(1.5F, len / 2F + 0.3F) / dl;
            float px = trunk[i * 3], py = trunk[i * 3 + 1], pz = trunk[i * 3 + 2];
            int bc = boltPts(px, py, pz, px + dx * l, py + dy * l, pz + dz * l, seed * 13 + k, 4, jit * 0.6F);
            drawPts(c, bc, width * 0.55F, a * 0.8F, EL_R, EL_G, EL_B, ELW_R, ELW_G, ELW_B);
        }
    }

    /**
     * Throws n sparks from the centre starting at t0. Each follows a seeded velocity with 7a²
     * gravity, clamped 0.02 above ground, so its position is a pure function of time. Each spark
     * draws a short streak plus a glow, and both shrink and fade linearly over life. Nothing is
     * drawn outside [t0, t0 + life].
     */
    private static void sparks(Ctx c, float cx, float cy, float cz, float t, float t0, long seed, int n,
                               float power, float ground, float life,
                               float r, float g, float b) {
        float a = t - t0;
        if (a < 0 || a > life) return;
        float x = a / life;
        for (int i = 0; i < n; i++) {
            float dx = FrostMeshes.rand(seed, i, 0) * 2F - 1F;
            float dy = FrostMeshes.rand(seed, i, 1) * 1.3F - 0.1F;
            float dz = FrostMeshes.rand(seed, i, 2) * 2F - 1F;
            float dl = Mth.m_14116_(dx * dx + dy * dy + dz * dz) + 1e-4F;
            float sp = (2.5F + 2.5F * FrostMeshes.rand(seed, i, 3)) * power / dl;
            float vx = dx * sp, vy = dy * sp, vz = dz * sp;
            float px = cx + vx * a, py = cy + vy * a - 7F * a * a, pz = cz + vz * a;
            if (py < ground + 0.02F) py = ground + 0.02F;
            // The tail point steps back 0.03 s along the current velocity. The vertical rate vy -
            // 14a is the derivative of vy·a - 7a².
            float qx = px - vx * 0.03F, qy = py - (vy - 14F * a) * 0.03F, qz = pz - vz * 0.03F;
            glowBeam(c, qx, qy, qz, px, py, pz, 0.05F * (1F - x) + 0.015F, ELW_R, ELW_G, ELW_B, 1F - x);
            glow(c, FrostMeshes.GLOW, px, py, pz, 0.16F * (1F - x) + 0.04F, 0, r, g, b, 0.9F * (1F - x));
        }
    }

    /**
     * Draws n small arcs between seeded points on a sphere of the given radius, plus a pulsing
     * glow and core. The arc seeds include the frame slot (int)(t*30), so the arcs jump 30 times a
     * second whatever the frame rate.
     */
    private static void crackle(Ctx c, float hx, float hy, float hz, float t, float a, long seed,
                                float radius, int n) {
        if (a <= 0F) return;
        int f = (int) (t * 30);
        for (int k = 0; k < n; k++) {
            long s = seed * 31 + f * 7L + k;
            float a1 = FrostMeshes.rand(s, 0, 0) * 6.28F, a2 = a1 + 1.2F + FrostMeshes.rand(s, 0, 1) * 1.4F;
            float y1 = FrostMeshes.rand(s, 0, 2) * 1.2F - 0.6F, y2 = FrostMeshes.rand(s, 0, 3) * 1.2F - 0.6F;
            int count = boltPts(hx + radius * Mth.m_14089_(a1), hy + radius * y1, hz + radius * Mth.m_14031_(a1),
                    hx + radius * Mth.m_14089_(a2), hy + radius * y2, hz + radius * Mth.m_14031_(a2), s, 4, 0.08F);
            drawPts(c, count, 0.025F, a, EL_R, EL_G, EL_B, ELW_R, ELW_G, ELW_B);
        }
        glow(c, FrostMeshes.GLOW, hx, hy, hz, 0.55F + 0.1F * Mth.m_14031_(t * 50F), 0, EL_R, EL_G, EL_B, 0.7F * a);
        glow(c, FrostMeshes.CORE, hx, hy, hz, 0.18F, 0, ELW_R, ELW_G, ELW_B, 0.9F * a);
    }

    /**
     * Kind 1. Follows ids[0] when loaded, and power f[0] scales everything. Until POP (0.45 s) a
     * ball about 1.05·power above the point grows and crawls with surface arcs and bolts to the
     * ground. At POP a 0.30 s flash fires radial bolts and expanding rings, and the scorch and
     * sparks begin.
     */
    private static void drawBall(Ctx c, Fx fx, float t) {
        follow(c, fx, 0);
        float a = t - fx.t0;
        float power = fx.f(0, 1F);
        float zx = fx.lx, zy = fx.ly, zz = fx.lz;
        float cy = zy + 1.05F * power;
        final float GROW = 0.32F, POP = 0.45F;

        // The scorch decal weight spans POP to POP + 1.8 s. Its rotation, seed % 360, stays fixed
        // for the whole effect.
        float sa = FrostMeshes.window(t, fx.t0 + POP, fx.t0 + POP + 1.8F, 0.05F, 0.7F);
        darkFlat(c, SCORCH, zx, zy + 0.011F, zz, 0.9F * power, fx.seed % 360, 0.08F, 0.06F, 0.04F, 0.7F * sa);

        // Alternates between 0.7 and 1.0 every 1/40 s, using the low bit of (int)(t*40).
        float flick = 0.7F + 0.3F * (((int) (t * 40F)) & 1);
        if (a < POP) {
            // The radius eases from 0.25 to 1.25 times power over GROW (0.32 s), with a 5% wobble.
            // For power 1 and a ≥ 0.32, r ≈ 1.25.
            float r = (0.25F + 1F * FrostMeshes.smooth(a / GROW)) * power * (1F + 0.05F * Mth.m_14031_(t * 70F));
            glow(c, FrostMeshes.GLOW, zx, cy, zz, 2.6F * r, 0, EL_R, EL_G, EL_B, 0.5F * flick);
            glow(c, FrostMeshes.RING, zx, cy, zz, 2.0F * r, 0, ELW_R, ELW_G, ELW_B, 0.5F);
            glow(c, FrostMeshes.CORE, zx, cy, zz, 0.9F * r, 0, ELW_R, ELW_G, ELW_B, 0.6F);
            int f = (int) (t * 30);
            for (int k = 0; k < 10; k++) {
                long s = fx.seed * 997 + f * 13L + k;
                float ux = FrostMeshes.rand(s, 0, 0) * 2F - 1F, uy = FrostMeshes.rand(s, 0, 1) * 2F - 1F;
                float uz = FrostMeshes.rand(s, 0, 2) * 2F - 1F;
                float vx = ux + (FrostMeshes.rand(s, 0, 3) * 2F - 1F) * 1.1F;
                float vy = uy + (FrostMeshes.rand(s, 0, 4) * 2F - 1F) * 1.1F;
                float vz = uz + (FrostMeshes.rand(s, 0, 5) * 2F - 1F) * 1.1F;
                // sphereArc leaves its points in PTS, and they are drawn immediately, before the
                // next loop pass reuses the buffer.
                int count = sphereArc(zx, cy, zz, r, ux, uy, uz, vx, vy, vz, s);
                drawPts(c, count, 0.04F * power, flick, EL_R, EL_G, EL_B, ELW_R, ELW_G, ELW_B);
            }
            for (int k = 0; k < 3; k++) {
                long s = fx.seed * 29 + f * 3L + k;
                float ang = FrostMeshes.rand(s, 0, 0) * 6.28F;
                float d = (0.8F + 0.7F * FrostMeshes.rand(s, 0, 1)) * power;
                float ex = zx + Mth.m_14089_(ang) * d, ez = zz + Mth.m_14031_(ang) * d;
                float sx = zx + Mth.m_14089_(ang) * r * 0.6F, sz = zz + Mth.m_14031_(ang) * r * 0.6F;
                // Bolts run from the lower part of the ball down to ground points 0.8 to 1.5 times
                // power away. branches is 0, so no trunk copy is made.
                bolt(c, sx, cy - r * 0.7F, sz, ex, zy + 0.03F, ez, s, 0.035F * power, 0.8F * flick, 6, 0.15F, 0);
            }
        }

        float fl = FrostMeshes.pulse(t, fx.t0 + POP, 0.30F);
        if (fl > 0) {
            glow(c, FrostMeshes.GLOW, zx, cy, zz, 4.0F * power * (1.2F - 0.4F * fl), 0,
                    EL_R, EL_G, EL_B, Math.min(1f, 1.1f * fl));
            // Both ring sizes use sqrt(1 - fl), so they expand as the flash fades. With power 1,
            // fl = 1 gives 0.4, and fl = 0 gives 3.4.
            glow(c, FrostMeshes.RING, zx, cy, zz, 0.4F + 3.0F * power * Mth.m_14116_(1F - fl), 0,
                    ELW_R, ELW_G, ELW_B, fl);
            glowFlat(c, FrostMeshes.RING, zx, zy + 0.035F, zz, 0.5F + 2.0F * power * Mth.m_14116_(1F - fl), 0,
                    EL_R, EL_G, EL_B, Math.min(1f, 1.1f * fl));
            int f = (int) (t * 30);
            for (int k = 0; k < 6; k++) {
                long s = fx.seed * 5 + f * 7L + k;
                float dx = FrostMeshes.rand(s, 0, 0) * 2F - 1F, dy = FrostMeshes.rand(s, 0, 1) * 2F - 1F;
                float dz = FrostMeshes.rand(s, 0, 2) * 2F - 1F;
                float dl = Mth.m_14116_(dx * dx + dy * dy + dz * dz) + 1e-4F;
                float l = (1.0F + 1.3F * (1F - fl)) * power / dl;
                bolt(c, zx, cy, zz, zx + dx * l, cy + dy * l, zz + dz * l, s, 0.04F * power, fl, 6, 0.2F, 1);
            }
        }
        // Sparks are clamped at zy, the followed ground point, not at the ball's centre height.
        sparks(c, zx, cy, zz, t, fx.t0 + POP, fx.seed + 5, 30, power * 1.1F, zy, 0.6F, EL_R, EL_G, EL_B);
    }

    /**
     * Writes 10 points to PTS along the arc from direction u to direction v around the centre.
     * Each point is a normalised lerp of the two directions. Interior radii vary by up to ±12%
     * using the seed, and the two endpoints lie exactly on r.
     */
    private static int sphereArc(float cx, float cy, float cz, float r,
                                 float ux, float uy, float uz, float vx, float vy, float vz, long seed) {
        final int n = 9;
        for (int i = 0; i <= n; i++) {
            float x = i / (float) n;
            float dx = ux * (1 - x) + vx * x, dy = uy * (1 - x) + vy * x, dz = uz * (1 - x) + vz * x;
            float dl = Mth.m_14116_(dx * dx + dy * dy + dz * dz) + 1e-6F;
            float rr = r * (1F + (i > 0 && i < n ? FrostMeshes.rand(seed, i, 7) * 0.24F - 0.12F : 0F));
            PTS[i * 3] = cx + dx / dl * rr;
            PTS[i * 3 + 1] = cy + dy / dl * rr;
            PTS[i * 3 + 2] = cz + dz / dl * rr;
        }
        return n + 1;
    }

    /**
     * Kind 3. ids are the caster followed by each target in hop order, and fx.ground is reused to
     * hold one point per id. A missing entity keeps its last stored point. One never seen stays at
     * zero, links into it are skipped, and no bolts are drawn out of it.
     */
    private static void drawChain(Ctx c, Fx fx, float t) {
        if (fx.ids.length < 2) return;
        if (fx.ground == null) fx.ground = new float[fx.ids.length * 3];
        for (int i = 0; i < fx.ids.length; i++) {
            Entity e = c.level.m_6815_(fx.ids[i]);
            if (e == null) continue;
            Vec3 p = e.m_20318_(c.partial);
            if (i == 0 && e instanceof Player pl) {
                // Body yaw interpolated with the partial tick and turned into radians. The offset
                // (-sin, cos) steps 0.55 forward from the caster at hand height 1.25.
                float yaw = Mth.m_14189_(c.partial, pl.f_20884_, pl.f_20883_) * 0.017453292F;
                fx.ground[0] = (float) p.f_82479_ - Mth.m_14031_(yaw) * 0.55F;
                fx.ground[1] = (float) p.f_82480_ + 1.25F;
                fx.ground[2] = (float) p.f_82481_ + Mth.m_14089_(yaw) * 0.55F;
            } else {
                fx.ground[i * 3] = (float) p.f_82479_;
                // Targets are hit at 58% of their height.
                fx.ground[i * 3 + 1] = (float) p.f_82480_ + e.m_20206_() * 0.58F;
                fx.ground[i * 3 + 2] = (float) p.f_82481_;
            }
        }
        float[] P = fx.ground;
        for (int i = 1; i < fx.ids.length; i++) {
            float hop = 0.11F;
            // Each hop starts 0.11 s after the one before, so link 3 starts at t0 + 0.22. Its
            // bolts reach the target over 0.05 s and stay until 0.55 s after t0 plus that same
            // delay, fading out over the last 0.15 s.
            float h = fx.t0 + hop * (i - 1), a = t - h;
            float px = P[(i - 1) * 3], py = P[(i - 1) * 3 + 1], pz = P[(i - 1) * 3 + 2];
            float qx = P[i * 3], qy = P[i * 3 + 1], qz = P[i * 3 + 2];
            if (qx == 0 && qy == 0 && qz == 0) continue;

            float end = fx.t0 + 0.55F + hop * (i - 1);
            if (a >= 0 && t < end && !(px == 0 && py == 0 && pz == 0)) {
                float fade = 1F - FrostMeshes.smooth((t - (end - 0.15F)) / 0.15F);
                float flick = 0.7F + 0.3F * (((int) (t * 40F)) & 1);
                float grow = Math.min(1F, a / 0.05F);
                float ex = px + (qx - px) * grow, ey = py + (qy - py) * grow, ez = pz + (qz - pz) * grow;
                int f = (int) (t * 30);
                float w = i == 1 ? 0.075F : 0.06F;
                for (int k = 0; k < 2; k++) {
                    // Two bolts per link, the second 35% thinner and 30% dimmer. The seeds combine
                    // the frame slot, k and i, so each bolt changes shape 30 times a second.
                    bolt(c, px, py, pz, ex, ey, ez, f * 9L + k * 3 + i * 101L, w * (1f - 0.35f * k), fade * flick * (1F - 0.3F * k), 12, 0.32F, 2);
                }
            }
            float fl = FrostMeshes.pulse(t, h, 0.25F);
            // The ground height is assumed to be 1.15 below the hit point; it is not sampled from
            // the world.
            float gy = qy - 1.15F;
            if (fl > 0) {
                glow(c, FrostMeshes.GLOW, qx, qy, qz, 2.4F, 0, EL_R, EL_G, EL_B, fl);
                glow(c, FrostMeshes.CORE, qx, qy, qz, 0.9F, 0, ELW_R, ELW_G, ELW_B, fl);
                glowFlat(c, FrostMeshes.RING, qx, gy + 0.035F, qz, 0.3F + 1.2F * Mth.m_14116_(1F - fl), 0,
                        EL_R, EL_G, EL_B, fl);
            }
            sparks(c, qx, qy, qz, t, h, fx.seed + i * 7L, 16, 0.8F, gy, 0.6F, EL_R, EL_G, EL_B);
            // The per-link height step of 0.001 and the rotation step of 50 keep scorch decals
            // that land on the same spot from z-fighting.
            darkFlat(c, SCORCH, qx, gy + 0.011F + i * 0.001F, qz, 0.7F, i * 50, 0.08F, 0.06F, 0.04F,
                    0.6F * FrostMeshes.window(t, h, h + 1.6F, 0.05F, 0.6F));
        }
    }

    /**
     * One six-sided stone spike with its base at b, height height and axis d, rotated by rot. It
     * is drawn as a solid block texture lit by light.
     */
    private static void rockSpike(Ctx c, float bx, float by, float bz, float radius, float height,
                                  float dx, float dy, float dz, float rot, int light) {
        VertexConsumer vc = c.buffers.m_6299_(RenderType.m_110458_(STONE));
        FrostMeshes.spike(vc, c.pose.m_85850_(), bx, by, bz, radius, height, dx, dy, dz, 6, rot,
                1f, 1f, 1f, 1f, light);
    }

    /**
     * Throws n dirt cubes from the centre with 11a² gravity, clamped 0.06 above ground. dy starts
     * at 0.3, so dl never reaches zero and no epsilon is needed. Nothing is drawn outside [t0, t0
     * + life].
     */
    private static void debris(Ctx c, float cx, float cy, float cz, float t, float t0, long seed,
                               int n, float power, float ground, float life,
                               int light) {
        float a = t - t0;
        if (a < 0 || a > life) return;
        VertexConsumer vc = c.buffers.m_6299_(RenderType.m_110458_(DIRT));
        for (int i = 0; i < n; i++) {
            float dx = FrostMeshes.rand(seed, i, 0) * 2F - 1F;
            float dy = 0.3F + FrostMeshes.rand(seed, i, 1) * 1.1F;
            float dz = FrostMeshes.rand(seed, i, 2) * 2F - 1F;
            float dl = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
            float sp = (2.5F + 2.5F * FrostMeshes.rand(seed, i, 3)) * power / dl;
            float px = cx + dx * sp * a, py = cy + dy * sp * a - 11F * a * a, pz = cz + dz * sp * a;
            if (py < ground + 0.06F) py = ground + 0.06F;
            // Cubes shrink over the last 0.3 s of life. With life 1.2 at a = 1.2, the factor is 1
            // - 0.4·0.3/0.3 = 0.6.
            float s = (0.09F + 0.11F * FrostMeshes.rand(seed, i, 4)) * power
                    * (1F - 0.4F * Math.max(0F, a - life + 0.3F) / 0.3F);
            cube(c, vc, px, py, pz, s, a * 9F + i, light);
        }
    }

    /**
     * Pushes the pose, moves to the point and spins about two axes, then emits a box 0.8 times as
     * tall as it is wide. Each row of faces holds four corners followed by the face normal. The
     * pose is popped afterwards, leaving the caller's stack unchanged.
     */
    private static void cube(Ctx c, VertexConsumer vc, float x, float y, float z, float s,
                             float spin, int light) {
        PoseStack pose = c.pose;
        pose.m_85836_();
        pose.m_252880_(x, y, z);
        pose.m_252781_(Axis.f_252436_.m_252961_(spin));
        pose.m_252781_(Axis.f_252529_.m_252961_(spin * 0.7F));
        PoseStack.Pose p = pose.m_85850_();
        float h = s * 0.5F, hy = s * 0.4F;
        float[][] faces = {
                {-h, hy, -h, h, hy, -h, h, hy, h, -h, hy, h, 0, 1, 0},
                {-h, -hy, h, h, -hy, h, h, -hy, -h, -h, -hy, -h, 0, -1, 0},
                {-h, hy, h, h, hy, h, h, -hy, h, -h, -hy, h, 0, 0, 1},
                {h, hy, -h, -h, hy, -h, -h, -hy, -h, h, -hy, -h, 0, 0, -1},
                {h, hy, h, h, hy, -h, h, -hy, -h, h, -hy, h, 1, 0, 0},
                {-h, hy, -h, -h, hy, h, -h, -hy, h, -h, -hy, -h, -1, 0, 0},
        };
        // Every face maps the whole texture, with corners in the same order as the vertices.
        float[] uv = {0F, 0F, 1F, 0F, 1F, 1F, 0F, 1F};
        for (float[] f : faces) {
            for (int k = 0; k < 4; k++) {
                FrostMeshes.vertex(vc, p.m_252922_(), p.m_252943_(),
                        f[k * 3], f[k * 3 + 1], f[k * 3 + 2], 1f, 1f, 1f, 1f,
                        uv[k * 2], uv[k * 2 + 1], light, f[12], f[13], f[14]);
            }
        }
        pose.m_85849_();
    }

    /**
     * Spreads n translucent puffs outward from the centre. They grow from 0.6 to 1.6 times power
     * and fade as (1 - x)^1.3, and rise scales the upward spread. seed*53 + i gives each puff its
     * own stream, so nearby calls with different seeds do not line up.
     */
    private static void dust(Ctx c, float cx, float cy, float cz, float t, float t0, long seed,
                             int n, float power, float life, float rise) {
        float a = t - t0;
        if (a < 0 || a > life) return;
        float x = a / life;
        for (int i = 0; i < n; i++) {
            long s = seed * 53L + i;
            float dx = FrostMeshes.rand(s, 0, 0) * 2F - 1F;
            float dy = FrostMeshes.rand(s, 0, 1) * rise;
            float dz = FrostMeshes.rand(s, 0, 2) * 2F - 1F;
            // The spread eases out from 0.3 to 0.3 + 1.5·power. At x = 0.5 it is 0.3 +
            // 1.125·power.
            float k = 0.3F + 1.5F * power * (1F - (1F - x) * (1F - x));
            haze(c, (i & 1) == 1 ? FrostMeshes.MIST : FrostMeshes.MIST2, cx + dx * k, cy + dy * k, cz + dz * k,
                    (0.6F + 1.0F * x) * power, FrostMeshes.rand(s, 0, 3) * 6F, DU_R, DU_G, DU_B,
                    0.55F * (float) Math.pow(1F - x, 1.3));
        }
    }

    /**
     * Draws a dark crack decal at +0.012, then optionally its glow at +0.014. The higher offset
     * keeps the glow above the stain.
     */
    private static void cracks(Ctx c, float x, float y, float z, float radius, float alpha, float ang, float glowA) {
        if (alpha <= 0) return;
        darkFlat(c, CRACK, x, y + 0.012F, z, radius, ang, 0.16F, 0.11F, 0.07F, 0.9F * alpha);
        if (glowA > 0) glowFlat(c, CRACK, x, y + 0.014F, z, radius * 0.9F, ang, GE_R, GE_G, GE_B, 0.5F * glowA);
    }

    /**
     * Kind 4, a warning marker that follows ids[0], with f[0] as the warning time. The crack decal
     * widens from 1.1 to 1.5 over the first half, its glow shows from the halfway point, and small
     * debris starts at 40%.
     */
    private static void drawWarn(Ctx c, Fx fx, float t) {
        follow(c, fx, 0);
        float dur = fx.f(0, 1F), u = (t - fx.t0) / dur;
        float w = FrostMeshes.window(t, fx.t0, fx.t0 + dur + 0.3F, 0.12F, 0.3F);
        cracks(c, fx.lx, fx.ly, fx.lz, 1.1F + 0.4F * FrostMeshes.smooth(u / 0.5F), w, fx.seed % 360,
                FrostMeshes.window(t, fx.t0 + dur * 0.5F, fx.t0 + dur + 0.2F, 0.1F, 0.15F));
        debris(c, fx.lx, fx.ly, fx.lz, t, fx.t0 + dur * 0.4F, fx.seed + 70, 6, 0.25F, fx.ly,
                Math.min(1.2F, dur * 0.6F), lightAt(c, fx.lx, fx.ly, fx.lz));
    }

    /**
     * Kind 5, fixed at the origin. A central spike of height 2.3·size, ringed by six smaller ones,
     * erupts and later sinks back. The entity in ids[0] is watched for landing, and each id after
     * it gets dirt shards thrown toward it.
     */
    private static void drawSpike(Ctx c, Fx fx, float t) {
        float a = t - fx.t0, size = fx.f(0, 1F);
        float bx = fx.x, by = fx.y, bz = fx.z;
        int light = lightAt(c, bx, by, bz);

        cracks(c, bx, by, bz, 1.5F, FrostMeshes.window(t, fx.t0, fx.t0 + 1.4F, 0.01F, 0.5F), fx.seed % 360, 0F);

        if (a <= 1.4F) {
            float H = 2.3F * size;
            float rise = FrostMeshes.smooth(a / 0.09F);
            float sink = FrostMeshes.smooth((a - 0.95F) / 0.35F);
            // At a = 0 the offset is -2.3·size, so the spike is fully buried. It is flush from a =
            // 0.09 and sinks 1.05·H below again once a reaches 1.3.
            float off = -H * (1F - rise) - H * 1.05F * sink;
            rockSpike(c, bx, by + off, bz, 0.55F, H, 0.05F, 1F, 0.03F, fx.seed % 7, light);
            for (int k = 0; k < 6; k++) {
                // 1.047 rad is about 60°, so six side spikes surround the centre with ±0.3 rad of
                // jitter.
                float ang = k * 1.047F + FrostMeshes.rand(fx.seed, k, 0) * 0.6F - 0.3F;
                float dx = Mth.m_14089_(ang), dz = Mth.m_14031_(ang);
                float h = (0.5F + 0.6F * FrostMeshes.rand(fx.seed, k, 1)) * H / 2.3F;
                float rr = 0.45F + 0.25F * FrostMeshes.rand(fx.seed, k, 2);
                float yy = by - h * (1F - FrostMeshes.smooth((a - 0.03F) / 0.09F)) - h * 1.1F * sink;
                rockSpike(c, bx + dx * rr, yy, bz + dz * rr,
                        0.18F + 0.1F * FrostMeshes.rand(fx.seed, k, 3), h, dx * 0.55F, 1F, dz * 0.55F,
                        ang, light);
            }
        }

        // A size above 1 throws 22 faster cubes instead of 16.
        debris(c, bx, by + 0.3F, bz, t, fx.t0, fx.seed + 5, size > 1f ? 22 : 16, size > 1f ? 1.3F : 1F, by, 1.2F, light);
        dust(c, bx, by, bz, t, fx.t0, fx.seed + 7, 16, 1.1F, 1.4F, 0.8F);

        for (int i = 1; i < fx.ids.length; i++) {
            Entity e = c.level.m_6815_(fx.ids[i]);
            if (e == null) continue;
            float tx = (float) e.m_20185_(), ty = (float) e.m_20186_() + 1F, tz = (float) e.m_20189_();
            // Shards fly only in the first 0.25 s. Each one lerps from 0.6 above the base to the
            // target's raw position plus 1, with small per-shard offsets.
            if (a >= 0 && a < 0.25F) {
                VertexConsumer vc = c.buffers.m_6299_(RenderType.m_110458_(DIRT));
                for (int k = 0; k < 5; k++) {
                    float x = Math.min(1F, a / 0.12F + k * 0.03F);
                    float sx = bx, sy = by + 0.6F, sz = bz;
                    float px = sx + (tx - sx) * x, py = sy + (ty - sy) * x + 0.15F * Mth.m_14031_(k * 2.1F),
                            pz = sz + (tz - sz) * x + 0.25F * Mth.m_14089_(k * 1.7F);
                    FrostMeshes.crystal(vc, c.pose.m_85850_(), px, py, pz, tx - sx, ty - sy, tz - sz,
                            0.35F, 0.09F, 4, a * 20F + k, 1f, 1f, 1f, 1f, light);
                }
            }

            dust(c, tx, ty - 0.2F, tz, t, fx.t0 + 0.12F, fx.seed + 33 + i, 6, 0.5F, 0.8F, 0.8F);
        }

        // Landing needs two states in order: the target must first be off the ground after 0.1 s
        // (setting flag), and then back on the ground. landT then records the moment and the spot,
        // and the landing dust plays once from there.
        Entity target = fx.ids.length > 0 ? c.level.m_6815_(fx.ids[0]) : null;
        if (target != null && fx.landT < 0F) {
            if (!target.m_20096_() && a > 0.1F) fx.flag = true;
            else if (fx.flag && target.m_20096_()) {
                fx.landT = t;
                fx.lx = (float) target.m_20185_();
                fx.ly = (float) target.m_20186_();
                fx.lz = (float) target.m_20189_();
            }
        }
        if (fx.landT > 0F) dust(c, fx.lx, fx.ly, fx.lz, t, fx.landT, fx.seed + 9, 10, 0.7F, 0.9F, 0.4F);
    }

    /**
     * Samples one ground height per rock step along direction (f[0], f[1]) for length f[2]. steps
     * = floor((length - 0.9) / 0.75) + 1, so length 8 gives floor(9.47) + 1 = 10. With no level,
     * every height falls back to y.
     */
    private static void prepareRift(Fx fx) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        float dx = fx.f(0, 0F), dz = fx.f(1, 1F), length = fx.f(2, 8F);
        int steps = (int) Math.floor((length - 0.9F) / RIFT_STEP) + 1;
        fx.ground = new float[steps];
        for (int i = 0; i < steps; i++) {
            float along = RIFT_FIRST + RIFT_STEP * i;
            fx.ground[i] = groundAt(level, fx.x + dx * along, fx.y, fx.z + dz * along);
        }
    }

    /**
     * Scans downward from the block at y + 1.5 for at most five blocks and returns the top of the
     * first non-empty collision shape. For y = 64.0 it checks blocks 65 down to 61 and returns y
     * if none is solid.
     */
    private static float groundAt(ClientLevel level, float x, float y, float z) {
        if (level == null) return y;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(Mth.m_14143_(x), Mth.m_14143_(y + 1.5F), Mth.m_14143_(z));
        for (int i = 0; i < 5; i++) {
            VoxelShape shape = level.m_8055_(pos).m_60812_(level, pos);
            if (!shape.m_83281_()) return (float) (pos.m_123342_() + shape.m_83297_(Direction.Axis.Y));
            pos.m_122184_(0, -1, 0);
        }
        return y;
    }

    /**
     * Rift timing and layout: the delay before the first rock, the stagger between rocks, the
     * first rock's distance and the spacing of later rocks.
     */
    private static final float RIFT_SLAM = 0.28F;
    private static final float RIFT_STEP_T = 0.045F;
    private static final float RIFT_FIRST = 0.9F;
    private static final float RIFT_STEP = 0.75F;

    /**
     * Kind 6. Rocks alternate sides of the line along the perpendicular (sx, sz), each with seeded
     * size, tilt and spin. Rock i starts at t0 + 0.28 + 0.045·i (i = 4 starts at +0.46). Its
     * cracks appear 0.12 s early, it rises in 0.08 s and sinks 0.3 s after life.
     */
    private static void drawRift(Ctx c, Fx fx, float t) {
        float dx = fx.f(0, 0F), dz = fx.f(1, 1F), life = fx.f(3, 0.6F);
        float sx = -dz, sz = dx;
        long seed = fx.seed;
        for (int i = 0; i < fx.ground.length; i++) {
            float along = RIFT_FIRST + RIFT_STEP * i;
            int side = (i & 1) == 1 ? 1 : -1;
            float lat = side * (0.25F + 0.2F * FrostMeshes.rand(seed, i, 0));
            float h = 1.2F + 0.7F * FrostMeshes.rand(seed, i, 1);
            float r = 0.34F + 0.12F * FrostMeshes.rand(seed, i, 2);
            float tiltF = 0.25F * FrostMeshes.rand(seed, i, 3);
            float tiltS = side * (0.15F + 0.25F * FrostMeshes.rand(seed, i, 4));
            float rot = FrostMeshes.rand(seed, i, 5) * 6F;
            float t0 = fx.t0 + RIFT_SLAM + RIFT_STEP_T * i;

            float gy = fx.ground[i];
            float bx = fx.x + dx * along + sx * lat, bz = fx.z + dz * along + sz * lat;
            float a = t - t0;
            if (a < -0.12F) continue;

            int light = lightAt(c, bx, gy, bz);
            cracks(c, bx, gy, bz, 0.55F, FrostMeshes.window(t, t0 - 0.12F, t0 + life + 0.6F, 0.08F, 0.4F),
                    rot * 30F, FrostMeshes.window(t, t0 - 0.12F, t0 + 0.1F, 0.06F, 0.1F));

            if (a < 0 || a > life + 0.4F) continue;
            float rise = FrostMeshes.smooth(a / 0.08F);
            float sink = FrostMeshes.smooth((a - life) / 0.3F);
            float ddx = dx * tiltF + sx * tiltS, ddz = dz * tiltF + sz * tiltS;
            rockSpike(c, bx, gy - h * (1F - rise) - h * 1.05F * sink, bz, r, h, ddx, 1F, ddz, rot, light);

            // About 60% of rocks get a smaller companion spike tilted away to the opposite side.
            if (FrostMeshes.rand(seed, i, 6) < 0.6F) {
                float h2 = h * 0.55F;
                float cx = bx + dx * 0.3F - sx * lat * 0.6F, cz = bz + dz * 0.3F - sz * lat * 0.6F;
                rockSpike(c, cx, gy - h2 * (1F - FrostMeshes.smooth((a - 0.02F) / 0.08F)) - h2 * 1.05F * sink, cz,
                        0.14F + 0.06F * FrostMeshes.rand(seed, i, 7), h2, dx * 0.2F - sx * side * 0.5F,
                        1F, dz * 0.2F - sz * side * 0.5F, rot + 1f, light);
            }

            // Only even rocks throw debris and dust, which halves that cost along the line.
            if ((i & 1) == 0) {
                debris(c, bx, gy + 0.2F, bz, t, t0, seed * 100 + i, 4, 0.55F, gy, 0.7F, light);
                dust(c, bx, gy, bz, t, t0, seed * 100 + i, 3, 0.55F, 0.9F, 0.5F);
            }

            if (sink > 0) dust(c, bx, gy, bz, t, t0 + life, seed * 100 + i + 7, 2, 0.5F, 0.7F, 0.3F);
        }
        dust(c, fx.x + dx * 0.6F, fx.y + 0.05F, fx.z + dz * 0.6F, t, fx.t0 + RIFT_SLAM, seed + 1, 8, 0.6F, 0.9F, 0.3F);
    }

    /**
     * Scratch points for wind streaks, and also the two outputs of palms. It holds up to 32
     * points.
     */
    private static final float[] LINE = new float[96];

    /**
     * Draws LINE as translucent streak segments with an optional additive glow. Alpha follows
     * sin(pi·(0.08 + 0.84k)), so the middle reaches full strength and the ends drop to about 0.25,
     * tapering both tips.
     */
    private static void windLine(Ctx c, int count, float width, float alpha, float glowA) {
        if (alpha <= 0) return;
        VertexConsumer tr = FrostMeshes.translucent(c.buffers, FrostMeshes.STREAK);
        for (int i = 0; i < count - 1; i++) {
            float k = i / (float) Math.max(1, count - 2);
            float a = alpha * Mth.m_14031_(3.1415927F * (0.08F + 0.84F * k));
            int p = i * 3, q = p + 3;
            FrostMeshes.beam(tr, c.pose.m_85850_(), LINE[p], LINE[p + 1], LINE[p + 2], LINE[q], LINE[q + 1], LINE[q + 2],
                    c.ex, c.ey, c.ez, width, WI_R, WI_G, WI_B, Math.min(1f, 0.8f * a));
            if (glowA > 0) {
                glowBeam(c, LINE[p], LINE[p + 1], LINE[p + 2], LINE[q], LINE[q + 1], LINE[q + 2], width * 2.2F,
                        WB_R, WB_G, WB_B, glowA * a);
            }
        }
    }

    private static void leaf(Ctx c, float x, float y, float z, float size, float ang, float alpha) {
        if (alpha <= 0) return;
        FrostMeshes.billboard(c.buffers.m_6299_(RenderType.m_110458_(LEAVES)), c.pose, c.cam,
                x, y, z, size, ang, LF_R, LF_G, LF_B, 1f);
    }

    /**
     * Can be called from outside, with caller-supplied render state; it builds its own Ctx with
     * partial 0. Eleven seeded streaks spiral up a funnel 1.5·scale tall, turning at 15 rad/s and
     * swaying. Column haze, orbiting mist, leaves and a spinning ground ring surround them.
     */
    public static void drawTornado(PoseStack pose, MultiBufferSource buffers, Quaternionf cam,
                                   float ex, float ey, float ez, float bx, float by, float bz,
                                   float t, float scale, float alpha, long seed) {
        if (alpha <= 0) return;
        Ctx c = new Ctx(Minecraft.m_91087_().f_91073_, pose, buffers, cam, ex, ey, ez, 0F);
        float H = 1.5F * scale;

        for (int k = 0; k < 11; k++) {
            float y0 = (FrostMeshes.rand(seed * 3 + 1, k, 0) * 0.7F - 0.1F) * H;
            float span = (0.35F + 0.2F * FrostMeshes.rand(seed * 3 + 1, k, 1)) * H;
            float ph = FrostMeshes.rand(seed * 3 + 1, k, 2) * 6.28F;
            float rk = 0.95F + 0.1F * FrostMeshes.rand(seed * 3 + 1, k, 3);
            for (int i = 0; i < 10; i++) {
                // y is clamped to [0, H]. The radius grows with (y/H)^1.2, so the funnel widens
                // from 0.08 to 0.5 times scale toward the top.
                float y = Mth.m_14036_(y0 + span * i / 9F, 0F, H);
                float r = (0.08F + 0.42F * (float) Math.pow(y / H, 1.2)) * scale * rk;
                float a = ph + i / 9F * 2.4F - t * 15F;
                float swx = Mth.m_14031_(t * 5F + y * 2F) * 0.05F, swz = Mth.m_14089_(t * 4F + y * 2F) * 0.05F;
                LINE[i * 3] = bx + swx + Mth.m_14089_(a) * r;
                LINE[i * 3 + 1] = by + y;
                LINE[i * 3 + 2] = bz + swz + Mth.m_14031_(a) * r;
            }
            windLine(c, 10, 0.10F * scale * (0.7F + 0.5F * FrostMeshes.rand(seed * 3 + 1, k, 4)),
                    alpha * (0.7F + 0.3F * FrostMeshes.rand(seed * 3 + 1, k, 5)), 0.4F);
        }
        for (int i = 0; i < 6; i++) {
            float y = H * (i + 0.5F) / 6F;
            haze(c, FrostMeshes.MIST2, bx, by + y, bz, (0.35F + 0.8F * y / H) * scale, t * 3F + i,
                    WI_R, WI_G, WI_B, 0.16F * alpha);
        }

        for (int i = 0; i < 8; i++) {
            float y = (0.1F + FrostMeshes.rand(seed, i, 0) * 0.9F) * H;
            float a = FrostMeshes.rand(seed, i, 1) * 6.28F - t * (10F + 4F * FrostMeshes.rand(seed, i, 2));
            float r = (0.12F + 0.45F * y / H) * scale;
            haze(c, FrostMeshes.MIST, bx + Mth.m_14089_(a) * r, by + y, bz + Mth.m_14031_(a) * r,
                    0.7F * scale, a, WI_R, WI_G, WI_B, 0.30F * alpha);
        }

        for (int i = 0; i < 6; i++) {
            float y = (0.15F + FrostMeshes.rand(seed, i + 20, 0) * 0.8F) * H;
            float a = FrostMeshes.rand(seed, i + 20, 1) * 6.28F - t * 12F;
            float r = (0.2F + 0.5F * y / H) * scale;
            leaf(c, bx + Mth.m_14089_(a) * r, by + y, bz + Mth.m_14031_(a) * r, 0.13F * scale, t * 9F + i, alpha);
        }

        glowFlat(c, FrostMeshes.RING, bx, by + 0.03F, bz, 0.45F * scale, t * 300F, WB_R, WB_G, WB_B, 0.35F * alpha);
    }

    /**
     * Kind 8, lasting 0.5 s. The tornado grows while it fades: at a = 0.25 it is 1.15·size·1.25 in
     * scale at alpha 0.5. A ground ring pulses out at the same time.
     */
    private static void drawWindHit(Ctx c, Fx fx, float t) {
        float a = t - fx.t0, size = fx.f(0, 1F);
        if (a > 0.5F) return;
        drawTornado(c.pose, c.buffers, c.cam, c.ex, c.ey, c.ez, fx.x, fx.y, fx.z,
                t, 1.15F * size * (1F + a), 1F - a / 0.5F, fx.seed);
        float f = FrostMeshes.pulse(t, fx.t0, 0.30F);
        glowFlat(c, FrostMeshes.RING, fx.x, fx.y + 0.04F, fx.z, 0.4F + 1.8F * Mth.m_14116_(1F - f), 0,
                WB_R, WB_G, WB_B, 0.8F * f);
    }

    /**
     * Gust visibility window, in seconds after t0, and the cone radius at its start and far end.
     */
    private static final float GUST0 = 0.42F, GUST1 = 1.05F;
    private static final float GUST_R0 = 0.30F, GUST_R1 = 2.40F;

    /**
     * Kind 9, a cone along direction f[0..2], normalised here, with length f[3]. p1 is the
     * horizontal perpendicular and p2 = p1 × d. Streaks, rings, mist, leaves and ground dust 1.05
     * below the origin all loop along the cone, shown while the window weight is positive.
     */
    private static void drawGust(Ctx c, Fx fx, float t) {
        float u = t - fx.t0;
        float w = FrostMeshes.window(u, GUST0, GUST1, 0.08F, 0.25F);
        if (w <= 0F) return;
        float dx = fx.f(0, 1F), dy = fx.f(1, 0F), dz = fx.f(2, 0F), len = fx.f(3, 7F);
        float dl = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
        dx /= dl;
        dy /= dl;
        dz /= dl;
        float p1x = -dz, p1y = 0, p1z = dx;
        float pl = Mth.m_14116_(p1x * p1x + p1z * p1z) + 1e-6F;
        p1x /= pl;
        p1z /= pl;
        float p2x = p1y * dz - p1z * dy, p2y = p1z * dx - p1x * dz, p2z = p1x * dy - p1y * dx;
        float ox = fx.x, oy = fx.y, oz = fx.z;
        final int PR = 22, RN = 8;
        for (int k = 0; k < PR; k++) {
            float ph = FrostMeshes.rand(fx.seed, k, 0);
            float a0 = FrostMeshes.rand(fx.seed, k, 1) * 6.28F;
            float spin = 1.2F + FrostMeshes.rand(fx.seed, k, 2);
            // Each streak head loops from 0 to 1 along the cone, with seeded phase offsets. Its
            // eight points trail up to 0.28 behind and are clamped at 0, so a fresh streak starts
            // bunched at the origin.
            float head = ((u - GUST0) * 1.7F + ph) % 1F;
            for (int i = 0; i < RN; i++) {
                float x = Math.max(0F, head - 0.28F * (1F - i / (float) (RN - 1)));
                // The radius opens from 0.30 at the origin to 2.40 at the far end, slightly faster
                // than linearly near the start.
                float r = GUST_R0 + (GUST_R1 - GUST_R0) * (float) Math.pow(x, 0.9);
                float a = a0 + x * 6.28F * spin * 0.5F;
                float ca = Mth.m_14089_(a) * r, sa = Mth.m_14031_(a) * r;
                LINE[i * 3] = ox + dx * len * x + p1x * ca + p2x * sa;
                LINE[i * 3 + 1] = oy + dy * len * x + p1y * ca + p2y * sa;
                LINE[i * 3 + 2] = oz + dz * len * x + p1z * ca + p2z * sa;
            }
            windLine(c, RN, 0.07F * (1F + 1.5F * head), w * (1F - head * head * head), 0.18F);
        }

        for (int k = 0; k < 4; k++) {
            float x = ((u - GUST0) * 1.5F + k / 4F) % 1F, r = GUST_R0 + (GUST_R1 - GUST_R0) * x;
            for (int i = 0; i < 25; i++) {
                float a = i / 24F * 6.283F, ca = Mth.m_14089_(a) * r, sa = Mth.m_14031_(a) * r;
                LINE[i * 3] = ox + dx * len * x + p2x * sa + p1x * ca;
                LINE[i * 3 + 1] = oy + dy * len * x + p2y * sa + p1y * ca;
                LINE[i * 3 + 2] = oz + dz * len * x + p2z * sa + p1z * ca;
            }
            windLine(c, 25, 0.05F + 0.07F * x, 0.55F * w * (1F - x * x), 0.15F);
        }
        glow(c, FrostMeshes.GLOW, ox, oy, oz, 0.9F, 0, 0.7f, 0.86f, 1f, 0.5F * w);

        for (int k = 0; k < 10; k++) {
            float x = ((u - GUST0) * 1.3F + FrostMeshes.rand(fx.seed + 3, k, 0)) % 1F;
            float r = GUST_R0 + (GUST_R1 - GUST_R0) * x;
            float a = FrostMeshes.rand(fx.seed + 3, k, 1) * 6.28F + x * 5F;
            float ca = Mth.m_14089_(a) * r, sa = Mth.m_14031_(a) * r * 0.8F;
            float px = ox + dx * len * x + p1x * ca + p2x * sa;
            // The p1 term is left out of y because p1y is always 0.
            float py = oy + dy * len * x + p2y * sa;
            float pz = oz + dz * len * x + p1z * ca + p2z * sa;
            haze(c, FrostMeshes.MIST, px, py, pz, 0.6F + 1.2F * x, a, WI_R, WI_G, WI_B, 0.22F * w * (1F - x));
            leaf(c, px, py + 0.2F, pz, 0.14F, u * 12F + k, w * (1F - x * x));
        }

        float gy = oy - 1.05F;
        for (int k = 0; k < 6; k++) {
            float x = ((u - GUST0) * 1.6F + k / 6F) % 1F;
            // k % 3 puts ground puffs left, centre or right, and their sideways spread grows as
            // they travel.
            float lat = (k % 3 - 1) * 0.8F * x;
            haze(c, FrostMeshes.MIST2, ox + dx * (0.45F + len * 0.85F * x) + p1x * lat, gy + 0.2F,
                    oz + dz * (0.45F + len * 0.85F * x) + p1z * lat, 0.7F + x, k,
                    0.78F, 0.72F, 0.6F, 0.28F * w * (1F - x));
        }
    }

    /**
     * Kind 10. A 0.35 s burst of mist and a star at the origin. Then three stars circle above the
     * followed entity's head for f[0] seconds plus a short tail.
     */
    private static void drawChoc(Ctx c, Fx fx, float t) {
        float f2 = FrostMeshes.pulse(t, fx.t0, 0.35F);
        if (f2 > 0) {
            for (int k = 0; k < 8; k++) {
                float px = fx.x + FrostMeshes.rand(fx.seed, k, 0) * 1.2F - 0.6F;
                float py = fx.y + FrostMeshes.rand(fx.seed, k, 1) * 1.2F - 0.5F;
                float pz = fx.z + FrostMeshes.rand(fx.seed, k, 2) * 1.2F - 0.6F;
                haze(c, FrostMeshes.MIST, px, py, pz, 0.6F + 0.6F * (1F - f2), k, 0.7f, 0.66f, 0.6f, 0.6F * f2);
            }
            glow(c, FrostMeshes.STAR, fx.x, fx.y, fx.z, 1.4F, 0, 1f, 0.95f, 0.8f, 0.8F * f2);
        }

        float stun = FrostMeshes.window(t, fx.t0, fx.t0 + fx.f(0, 0.5F) + 0.3F, 0.05F, 0.15F);
        if (stun <= 0) return;
        follow(c, fx, 0);
        Entity e = fx.ids.length > 0 ? c.level.m_6815_(fx.ids[0]) : null;
        // The stars sit 0.25 above the entity's height. With no entity loaded they fall back to
        // 1.2 above the origin.
        float hy = e != null ? fx.ly + e.m_20206_() + 0.25F : fx.y + 1.2F;
        for (int s = 0; s < 3; s++) {
            float a = s * 2.094F + t * 7f; // 120deg apart, fast spin
            glow(c, FrostMeshes.STAR, fx.lx + Mth.m_14089_(a) * 0.35F, hy, fx.lz + Mth.m_14031_(a) * 0.35F,
                    0.24F, 0, 1f, 0.9f, 0.45f, stun);
        }
    }

    /**
     * Kind 11: one ring pulsing at the origin for 0.25 s.
     */
    private static void drawReflect(Ctx c, Fx fx, float t) {
        float fl = FrostMeshes.pulse(t, fx.t0, 0.25F);
        glow(c, FrostMeshes.RING, fx.x, fx.y, fx.z, 1F, 0, WB_R, WB_G, WB_B, fl);
    }

    /** Writes the player's hand position to LINE[0..2] and feet position to LINE[3..5]. */
    private static boolean palms(Ctx c, int playerId) {
        // Only players count. For anything else it returns false and leaves LINE as it was, so
        // callers must check the result before reading it.
        Entity e = c.level.m_6815_(playerId);
        if (!(e instanceof Player pl)) return false;
        Vec3 p = pl.m_20318_(c.partial);
        float yaw = Mth.m_14189_(c.partial, pl.f_20884_, pl.f_20883_) * 0.017453292F;
        LINE[0] = (float) p.f_82479_ - Mth.m_14031_(yaw) * 0.6F;
        LINE[1] = (float) p.f_82480_ + 1.25F;
        LINE[2] = (float) p.f_82481_ + Mth.m_14089_(yaw) * 0.6F;
        LINE[3] = (float) p.f_82479_;
        LINE[4] = (float) p.f_82480_;
        LINE[5] = (float) p.f_82481_;
        return true;
    }

    /**
     * Converge phases, measured as u, the elapsed fraction of f[0] scaled so the fire point falls
     * at 1.05.
     */
    private static final float CV_GATHER0 = 0.35F, CV_MERGE = 0.95F, CV_FIRE = 1.05F;

    /**
     * Kind 12. Up to five orbs (f[1], clamped to 0–5) circle the player at radius 1.35 and height
     * 1.45. From u = 0.35 they spiral into the hand, reaching it at 0.95, and a merged pulse shows
     * there until 1.1.
     */
    private static void drawConverge(Ctx c, Fx fx, float t) {
        if (fx.ids.length == 0 || !palms(c, fx.ids[0])) return;
        float dur = fx.f(0, 1F);
        int stacks = Math.max(0, Math.min(5, (int) fx.f(1, 0F)));
        // For example, dur 1 with 0.5 s elapsed gives u = 0.525.
        float u = (t - fx.t0) / dur * CV_FIRE;
        float hx = LINE[0], hy = LINE[1], hz = LINE[2], px = LINE[3], py = LINE[4], pz = LINE[5];

        // At u = 0.65, k = smooth(0.3 / 0.6) = smooth(0.5).
        float k = FrostMeshes.smooth((u - CV_GATHER0) / (CV_MERGE - CV_GATHER0));
        if (u < CV_MERGE) {
            for (int i = 0; i < stacks; i++) {
                float a = i * 1.2566F + u * (2.2F + 6F * k); // even 72deg spread, spirals in
                float r = 1.35F * (1F - k);
                float ox = px + Mth.m_14089_(a) * r, oy = py + 1.45F + 0.15F * Mth.m_14031_(u * 3F + i), oz = pz + Mth.m_14031_(a) * r;
                float x = ox * (1F - k) + hx * k, y = oy * (1F - k) + hy * k, z = oz * (1F - k) + hz * k;
                boolean pink = (i & 1) == 1;
                float cr = pink ? AP_R : AR_R, cg = pink ? AP_G : AR_G, cb = pink ? AP_B : AR_B;
                float al = FrostMeshes.smooth(u / 0.2F);
                float size = 1.35F - 0.5F * k;
                glow(c, FrostMeshes.GLOW, x, y, z, 0.75F * size, 0, cr, cg, cb, 0.9F * al);
                glow(c, FrostMeshes.CORE, x, y, z, 0.30F * size, 0, 1f, 1f, 1f, 0.9F * al);
                glow(c, FrostMeshes.STAR, x, y, z, 0.45F * size, 0.6F, cr, cg, cb, 0.7F * al);
            }
        }

        float m = FrostMeshes.window(u, CV_MERGE - 0.1F, CV_FIRE + 0.05F, 0.1F, 0.05F);
        if (m > 0) {
            float pul = 1F + 0.15F * Mth.m_14031_(u * 40F);
            glow(c, FrostMeshes.GLOW, hx, hy, hz, 1.4F * pul, 0, AR_R, AR_G, AR_B, 0.9F * m);
            glow(c, FrostMeshes.CORE, hx, hy, hz, 0.5F * pul, 0, AW_R, AW_G, AW_B, m);
            glow(c, FrostMeshes.STAR, hx, hy, hz, 1.1F, u * 6F, AP_R, AP_G, AP_B, 0.6F * m);
        }
    }

    /**
     * Kind 13. The start follows the caster's hand while it can be found, otherwise it keeps the
     * last hand position, and the end stays at the origin. The beam reaches the target in 0.06 s
     * and lasts 0.55 s, with impact flashes and a 0.9 s particle burst after. Stacks f[0], from 0
     * to 5, thicken it by 0.1 each.
     */
    private static void drawBeam(Ctx c, Fx fx, float t) {
        if (fx.ids.length == 0) return;
        if (palms(c, fx.ids[0])) {
            fx.lx = LINE[0];
            fx.ly = LINE[1];
            fx.lz = LINE[2];
        }
        float u = t - fx.t0;
        int stacks = Math.max(0, Math.min(5, (int) fx.f(0, 0F)));
        float th = 0.5F + 0.1F * stacks;
        float sx = fx.lx, sy = fx.ly, sz = fx.lz;
        float ex = fx.x, ey = fx.y, ez = fx.z;

        float b = FrostMeshes.window(u, 0F, 0.55F, 0.04F, 0.2F);
        if (b > 0) {
            float grow = Math.min(1F, u / 0.06F);
            float bx = sx + (ex - sx) * grow, by = sy + (ey - sy) * grow, bz = sz + (ez - sz) * grow;
            float fl = 0.85F + 0.15F * Mth.m_14031_(u * 60F);
            glowBeam(c, sx, sy, sz, bx, by, bz, 1.10F * th, AR_R, AR_G, AR_B, 0.75F * b * fl);
            glowBeam(c, sx, sy, sz, bx, by, bz, 0.45F * th, AR_R, AR_G, AR_B, 0.9F * b);
            glowBeam(c, sx, sy, sz, bx, by, bz, 0.09F * th, AW_R, AW_G, AW_B, 0.9F * b);
            float dx = bx - sx, dy = by - sy, dz = bz - sz;
            float L = Mth.m_14116_(dx * dx + dy * dy + dz * dz) + 1e-6F;
            float nx = dx / L, ny = dy / L, nz = dz / L;

            float p1x, p1y, p1z;
            // Same perpendicular frame as in boltPts, built around the current beam direction.
            if (Math.abs(ny) < 0.9F) {
                p1x = -nz;
                p1y = 0;
                p1z = nx;
            } else {
                p1x = 0;
                p1y = nz;
                p1z = -ny;
            }
            final float pl = Mth.m_14116_(p1x * p1x + p1y * p1y + p1z * p1z);
            p1x /= pl;
            p1y /= pl;
            p1z /= pl;
            float p2x = ny * p1z - nz * p1y, p2y = nz * p1x - nx * p1z, p2z = nx * p1y - ny * p1x;
            for (int s = 0; s < 2; s++) {
                float ph = s * 3.14F;
                float cr = s == 0 ? AP_R : AW_R, cg = s == 0 ? AP_G : AW_G, cb = s == 0 ? AP_B : AW_B;
                final int n = 30;
                for (int i = 0; i < n; i++) {
                    float x = i / (float) (n - 1);
                    // The helix makes about 18 radians per 6.5 blocks and scrolls at 25 rad/s. The
                    // two strands are offset by half a turn.
                    float a = x * 18f * L / 6.5f - u * 25F + ph;
                    float rr = 0.30F * th;
                    // dx, dy and dz are left unnormalised, so x = 1 lands exactly on the beam's
                    // current tip.
                    PTS[i * 3] = sx + dx * x + (p1x * Mth.m_14089_(a) + p2x * Mth.m_14031_(a)) * rr;
                    PTS[i * 3 + 1] = sy + dy * x + (p1y * Mth.m_14089_(a) + p2y * Mth.m_14031_(a)) * rr;
                    PTS[i * 3 + 2] = sz + dz * x + (p1z * Mth.m_14089_(a) + p2z * Mth.m_14031_(a)) * rr;
                }
                drawPts(c, n, 0.035F, b * 0.9F, cr, cg, cb, 1f, 1f, 1f);
            }
            glow(c, FrostMeshes.GLOW, sx, sy, sz, 1.0F * fl, 0, AW_R, AW_G, AW_B, 0.7F * b);
        }

        float hit = 0.06F;
        float zt = FrostMeshes.window(u, hit, 0.55F, 0.02F, 0.15F);
        if (zt > 0) {
            glow(c, FrostMeshes.GLOW, ex, ey, ez, 2.2F + 0.2F * Mth.m_14031_(u * 50F), 0, AR_R, AR_G, AR_B, 0.8F * zt);
            glow(c, FrostMeshes.CORE, ex, ey, ez, 0.8F, 0, AW_R, AW_G, AW_B, zt);
        }
        // The ground under the impact is sampled every frame, for the ring decals.
        float gy = groundAt(c.level, ex, ey - 1.0F, ez);
        float f = FrostMeshes.pulse(u, hit, 0.40F);
        if (f > 0) {
            glow(c, FrostMeshes.GLOW, ex, ey, ez, 3.5F * (1.2F - 0.4F * f), 0, AR_R, AR_G, AR_B, f);
            glowFlat(c, FrostMeshes.RING, ex, gy + 0.035F, ez, 0.4F + 2.2F * Mth.m_14116_(1F - f), 0, AR_R, AR_G, AR_B, Math.min(1f, 1.2f * f));
        }
        float f2 = FrostMeshes.pulse(u, 0.55F, 0.45F);
        if (f2 > 0) {
            glow(c, FrostMeshes.GLOW, ex, ey, ez, 4.0F * (1.3F - 0.5F * f2), 0, AP_R, AP_G, AP_B, 0.9F * f2);
            glow(c, FrostMeshes.RING, ex, ey, ez, 0.5F + 3.2F * Mth.m_14116_(1F - f2), 0, AW_R, AW_G, AW_B, f2);
            glowFlat(c, FrostMeshes.RING, ex, gy + 0.04F, ez, 0.5F + 2.8F * Mth.m_14116_(1F - f2), 0, AR_R, AR_G, AR_B, f2);
        }
        // The burst starts with the second flash at 0.55 s. Particles fall under 3.5a² gravity and
        // fade linearly over 0.9 s.
        float a = u - 0.55F;
        if (a >= 0 && a < 0.9F) {
            for (int i = 0; i < 28; i++) {
                float dx = FrostMeshes.rand(fx.seed, i, 0) * 2F - 1F;
                float dy = FrostMeshes.rand(fx.seed, i, 1) * 1.3F - 0.2F;
                float dz = FrostMeshes.rand(fx.seed, i, 2) * 2F - 1F;
                float dl = Mth.m_14116_(dx * dx + dy * dy + dz * dz) + 1e-4F;
                float sp = (2.5F + 2.0F * FrostMeshes.rand(fx.seed, i, 3)) / dl;
                float px = ex + dx * sp * a, py = ey + dy * sp * a - 3.5F * a * a, pz = ez + dz * sp * a;
                boolean white = i % 3 == 0;
                float cr = white ? AW_R : AR_R, cg = white ? AW_G : AR_G, cb = white ? AW_B : AR_B;
                float life = 1F - a / 0.9F;
                glow(c, FrostMeshes.STAR, px, py, pz, 0.22F * life + 0.05F, i, cr, cg, cb, life);
                glow(c, FrostMeshes.GLOW, px, py, pz, 0.35F * life, 0, cr, cg, cb, 0.6F * life);
            }
        }
    }

    /**
     * Looks up the charging player by UUID and skips the charge if the player is absent. fx, fz
     * point forward from body yaw, and rx, rz point sideways. The window weight fades the effect
     * between t0 and t1, and the seed comes from the UUID, so each caster's shapes are stable.
     */
    private static void drawCharge(Ctx c, Charge ch, float t) {
        Player pl = c.level.m_46003_(ch.player);
        if (pl == null) return;
        Vec3 p = pl.m_20318_(c.partial);
        float yaw = Mth.m_14189_(c.partial, pl.f_20884_, pl.f_20883_) * 0.017453292F;
        float fx = -Mth.m_14031_(yaw), fz = Mth.m_14089_(yaw);
        float rx = -Mth.m_14089_(yaw), rz = -Mth.m_14031_(yaw);
        float px = (float) p.f_82479_, py = (float) p.f_82480_, pz = (float) p.f_82481_;
        float w = FrostMeshes.window(t, ch.t0, ch.t1, 0.15F, 0.05F);
        long seed = ch.player.getLeastSignificantBits();

        switch (ch.spell) {
            case "lightning" -> {
                float up = FrostMeshes.smooth((t - ch.t0) / 0.30F);
                // A crackling ball starts beside the shoulder at 1.35 height and rises 0.95 over
                // the first 0.3 s.
                crackle(c, px + rx * 0.4F + fx * 0.1F, py + 1.35F + 0.95F * up,
                        pz + rz * 0.4F + fz * 0.1F, t, w * up, seed, 0.28F, 3);
            }
            case "chain_lightning" -> {
                float g = FrostMeshes.smooth((t - ch.t0 - 0.05F) / 0.15F) * w;
                float cx = px + fx * 0.5F, cy = py + 1.25F, cz = pz + fz * 0.5F;
                int f = (int) (t * 30);
                // Two arcs 0.44 wide, across the space in front of the player at hand height,
                // reshaped 30 times a second.
                for (int k = 0; k < 2; k++) {
                    int n = boltPts(cx + rx * 0.22F, cy, cz + rz * 0.22F,
                            cx - rx * 0.22F, cy, cz - rz * 0.22F, f * 3L + k, 6, 0.12F);
                    drawPts(c, n, 0.03F, g, EL_R, EL_G, EL_B, ELW_R, ELW_G, ELW_B);
                }
                glow(c, FrostMeshes.GLOW, cx, cy, cz, 0.7F + 0.1F * Mth.m_14031_(t * 50F),
                        0, EL_R, EL_G, EL_B, 0.75F * g);
                glow(c, FrostMeshes.CORE, cx, cy, cz, 0.22F, 0, ELW_R, ELW_G, ELW_B, g);
            }
            // A small tornado at scale 0.28, 0.6 in front of the player at 0.85 height.
            case "wind_spiral" -> drawTornado(c.pose, c.buffers, c.cam, c.ex, c.ey, c.ez,
                    px + fx * 0.6F - rx * 0.05F, py + 0.85F, pz + fz * 0.6F - rz * 0.05F, t, 0.28F, w, seed);
            default -> {}
        }
    }

    /**
     * Moves lx, ly, lz to the interpolated position of ids[index]. It changes nothing when the
     * index is out of range or the entity is not loaded, so the last known spot, initially the
     * origin, stays in use.
     */
    private static void follow(Ctx c, Fx fx, int index) {
        if (fx.ids.length <= index) return;
        Entity e = c.level.m_6815_(fx.ids[index]);
        if (e == null) return;
        Vec3 p = e.m_20318_(c.partial);
        fx.lx = (float) p.f_82479_;
        fx.ly = (float) p.f_82480_;
        fx.lz = (float) p.f_82481_;
    }

    /**
     * Removes expired entries once per tick, in the END phase. Without a level, now() returns 0
     * and nothing would ever expire, so both lists are cleared instead.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || (FX.isEmpty() && CHARGES.isEmpty())) return;
        if (Minecraft.m_91087_().f_91073_ == null) {
            FX.clear();
            CHARGES.clear();
            return;
        }
        float t = now(0F);
        // The strict comparison keeps an effect through its final instant, t1.
        FX.removeIf(fx -> t > fx.t1);
        CHARGES.removeIf(ch -> t > ch.t1);
    }

    /**
     * Drops all queued visuals when the player disconnects, so none carry over into the next
     * world.
     */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        FX.clear();
        CHARGES.clear();
    }
}
