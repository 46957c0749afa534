/*
 * Turns water-spell events into short-lived client visuals. receive and onCastState record timed
 * entries in two static lists. Each frame, onRenderLevel draws the live entries as textured water
 * geometry in a water pass and then a foam pass. Each client tick, onClientTick emits particles,
 * drops expired entries and pops ending shields. Entries follow their tracked entities through
 * follow, which writes the last seen position into the entry for later draws and particle ticks;
 * all geometry passes through shared static scratch arrays, so drawing must stay on one thread.
 */
package com.calnotia.aylelrpgspells.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client presentation for the water mage spells.
 *
 * <p>Effects arrive through {@link #receive} with an effect code, parameters and the entities they
 * follow, and live for a fixed time. The water shapes are textured tubes, spheres and discs drawn
 * through {@link FrostMeshes}, using two scrolling textures: {@code water_surface} and
 * {@code water_foam_surface}. Particles add spray and bubbles.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "aylelrpgspells", value = Dist.CLIENT)
public final class WaterMageSpellClientEffects {

  /**
   * Builds a texture location under the mod's textures/effect folder, so "water_surface" resolves
   * to textures/effect/water_surface.png.
   */
  private static ResourceLocation tex(String name) {
    return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/effect/" + name + ".png");
  }

  private static final ResourceLocation WATER = tex("water_surface");
  private static final ResourceLocation FOAMY = tex("water_foam_surface");

  /**
   * Two dust particle styles for spray, created once and shared by every effect.
   */
  private static final DustParticleOptions FOAM = new DustParticleOptions(new Vector3f(0.93F, 0.97F, 1.0F), 1.1F);
  private static final DustParticleOptions BLUE = new DustParticleOptions(new Vector3f(0.30F, 0.62F, 0.95F), 0.9F);

  /** One effect instance. Geometry fields track moving entities at render time. */
  private static final class Fx {
    /**
     * Effect code from 20 to 27. receive, onRenderLevel and tickParticles each switch on it, and a
     * code with no case in one of them simply draws or emits nothing there.
     */
    final byte kind;
    /**
     * Start time in seconds on the now() clock, set to the moment receive ran.
     */
    final float t0;
    /**
     * End time in seconds. It is not final because a burst on the same entity cuts a shield bubble
     * short by lowering it.
     */
    float t1;
    /**
     * Entity ids. Index 0 is the entity most effects follow and index 1 is the spout target. For a
     * geyser, every id after 0 gets its own smaller column.
     */
    final int[] ids;
    /**
     * Position given to receive. Depending on the kind, it is the ground point, the spout origin,
     * the ball centre or a shield hit point.
     */
    final float x;
    final float y;
    final float z;
    /**
     * Raw parameters from receive, read through param so that a shorter array falls back to
     * defaults.
     */
    final float[] params;
    /**
     * Per-instance seed that varies column sway and beam wave phase between effects.
     */
    final long seed;

    /**
     * Last known position of a tracked entity, written by follow and starting at the effect
     * position. Particle ticks and the shield pop read these values as the renderer last left
     * them.
     */
    float lx;
    float ly;
    float lz;
    /**
     * Geyser only: the start positions of entities ids[1..], three floats each, captured once in
     * receive.
     */
    float[] bases;
    /**
     * One-shot flag so that a pop burst is emitted only once per effect.
     */
    boolean done;

    Fx(byte kind, float t0, float t1, int[] ids, float x, float y, float z, float[] params, long seed) {
      this.kind = kind;
      this.t0 = t0;
      this.t1 = t1;
      this.ids = ids;
      this.x = x;
      this.y = y;
      this.z = z;
      this.params = params;
      this.seed = seed;
      this.lx = x;
      this.ly = y;
      this.lz = z;
    }

    /**
     * Returns the default when the index is past the array end, so senders may pass fewer
     * parameters. For example, param(1, 0) on a one-element array gives 0.
     */
    float param(int i, float def) {
      return i < params.length ? params[i] : def;
    }
  }

  /**
   * One Water Spout charge swirl per player, alive from t0 until t1 in now() seconds.
   */
  private record Charge(UUID player, float t0, float t1) {
  }

  private static final List<Fx> FX = new ArrayList<>();
  private static final List<Charge> CHARGES = new ArrayList<>();
  /**
   * Incremented on every received effect and mixed into the seed, so two effects at the same spot
   * still get different seeds.
   */
  private static int counter;
  /**
   * Upper bound on segments around a tube. The ring buffers hold 64 points times 15 vertices,
   * which is one more vertex per ring than this bound, for the seam.
   */
  private static final int MAX_AROUND = 14;

  /**
   * Game tick the clock counts from. It moves to the current tick whenever no effect or swirl is
   * stored, so no stored time depends on its old value.
   */
  private static long epoch;

  private WaterMageSpellClientEffects() {
  }

  /** Clock in seconds from the level's game time, counted from {@link #epoch}. */
  private static float now(float partial) {
    // Without a level there is no clock, so time reads as zero.
    ClientLevel level = Minecraft.m_91087_().f_91073_;
    if (level == null) {
      return 0.0F;
    }
    long ticks = level.m_46467_();
    if (FX.isEmpty() && CHARGES.isEmpty()) {
      epoch = ticks;
    }
    // Dividing ticks since the epoch plus the partial fraction by 20 gives seconds, so 100 ticks
    // with partial 0.5 reads 5.025.
    return (ticks - epoch + partial) / 20.0F;
  }

  /** Starts an effect of the given kind at the given position. */
  public static void receive(byte kind, int[] ids, double x, double y, double z, float[] p) {
    // Lifetime per kind in seconds. Kinds 20, 22, 23 and 24 add a fixed tail to the duration in
    // p[0]; for example, kind 20 with p[0] = 1.5 lives 1.8s, covering the 0.3s fade after the
    // warning has grown.
    float t = now(0.0F);
    float life = switch (kind) {
      case 20 -> (p.length > 0 ? p[0] : 1.0F) + 0.30F;
      case 21 -> 2.0F;
      case 22 -> (p.length > 0 ? p[0] : 0.4F) + 0.95F;
      case 23 -> (p.length > 0 ? p[0] : 1.0F) + 0.10F;
      case 24 -> (p.length > 0 ? p[0] : 8.0F) + 0.60F;
      case 25 -> 0.55F;
      case 26 -> 1.4F;
      case 27 -> 1.4F;
      default -> 0.0F;
    };
    // Unknown kinds get zero life and are dropped here without touching any list.
    if (life <= 0.0F) {
      return;
    }
    // The seed XORs the bits of a position mix with the counter.
    Fx fx = new Fx(kind, t, t + life, ids, (float) x, (float) y, (float) z, p,
        Double.doubleToLongBits(x * 13.0 + z * 7.0) ^ counter++);

    ClientLevel level = Minecraft.m_91087_().f_91073_;
    // Snapshot of where the other geyser targets stand right now, before they are lifted. A
    // missing entity takes the effect origin instead.
    if (kind == 21 && level != null && ids.length > 1) {
      fx.bases = new float[(ids.length - 1) * 3];
      for (int i = 1; i < ids.length; i++) {
        Entity e = level.m_6815_(ids[i]);
        fx.bases[(i - 1) * 3] = e != null ? (float) e.m_20185_() : fx.x;
        fx.bases[(i - 1) * 3 + 1] = e != null ? (float) e.m_20186_() : fx.y;
        fx.bases[(i - 1) * 3 + 2] = e != null ? (float) e.m_20189_() : fx.z;
      }
    }
    // A burst ends any shield bubble on the same entity.
    if (kind == 26 && ids.length > 0) {
      // Ending the shield means setting its t1 to now, so the next client tick finds it expired
      // and gives it its normal pop.
      for (Fx other : FX) {
        if (other.kind == 24 && other.ids.length > 0
            && other.ids[0] == ids[0]) {
          other.t1 = Math.min(other.t1, t);
        }
      }
      // The shield cut above has already happened before this early return, so a zero-radius burst
      // still ends the bubble.
      if (fx.param(0, 0.0F) <= 0.0F) {
        // No radius: particles only.
        popParticles(level, fx.x, fx.y + 1.0F, fx.z, 1.3F, 30);
        return;
      }
    }
    FX.add(fx);
  }

  /** Tracks the Water Spout charge swirl for a casting player. */
  public static void onCastState(UUID caster, String spellId, int durationTicks, boolean start) {
    // Any earlier swirl for this caster is dropped first. This keeps at most one swirl per player,
    // and a stop call just removes it.
    CHARGES.removeIf(c -> c.player.equals(caster));
    if (start && "water_spout".equals(spellId)) {
      float t = now(0.0F);
      // Length is the duration in ticks over 20 plus a small margin, with at least one tick: 40
      // ticks gives 2.05s, and 0 ticks gives 0.1s.
      CHARGES.add(new Charge(caster, t, t + Math.max(1, durationTicks) / 20.0F + 0.05F));
    }
  }

  // -------------------------------------------------------------------------------------------
  // Rendering
  // -------------------------------------------------------------------------------------------

  @SubscribeEvent
  public static void onRenderLevel(RenderLevelStageEvent event) {
    // Only the after-particles stage draws, and nothing is set up when both lists are empty.
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
        || (FX.isEmpty() && CHARGES.isEmpty())) {
      return;
    }
    Minecraft mc = Minecraft.m_91087_();
    ClientLevel level = mc.f_91073_;
    if (level == null) {
      return;
    }
    float partial = event.getPartialTick();
    // Render time includes the partial tick so motion stays smooth between ticks, while receive
    // and the tick handler read the clock at partial 0.
    float t = now(partial);

    Vec3 cam = event.getCamera().m_90583_();
    PoseStack pose = event.getPoseStack();
    MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
    // Pushing and then shifting by minus the camera position lets every draw below use world
    // coordinates. The matching pop at the end must stay.
    pose.m_85836_();
    pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
    PoseStack.Pose last = pose.m_85850_();

    // First pass: every water-textured shape shares this one buffer.
    VertexConsumer water = buffers.m_6299_(RenderType.m_110473_(WATER));
    for (Charge ch : CHARGES) {
      drawCharge(level, last, water, ch, t, partial);
    }
    for (Fx fx : FX) {
      // Entries not yet started, or already past t1 but not yet removed by the tick, are skipped.
      if (t < fx.t0 || t > fx.t1) {
        continue;
      }
      switch (fx.kind) {
        case 20 -> drawGeyserWarn(level, last, water, fx, t);
        case 21 -> drawGeyser(level, last, water, fx, t, partial);
        case 22 -> drawSpout(level, last, water, fx, t, partial);
        case 23 -> drawBall(level, last, water, fx, t, partial);
        case 24 -> drawShield(level, last, water, fx, t, partial, mc);
        case 26 -> drawBurst(level, last, water, fx, t, partial);
        case 27 -> drawOrbSplash(level, last, water, fx, t);
        default -> {
        }
      }
    }
    // Second pass, with the foam texture: the inner cores of geysers and spouts, drawn after their
    // water bodies, and shield hit ripples, which have no water body.
    VertexConsumer foamy = buffers.m_6299_(RenderType.m_110473_(FOAMY));
    for (Fx fx : FX) {
      if (t < fx.t0 || t > fx.t1) {
        continue;
      }
      switch (fx.kind) {
        case 21 -> drawGeyserCore(level, last, foamy, fx, t, partial);
        case 22 -> drawSpoutCore(level, last, foamy, fx, t, partial);
        case 25 -> drawRipple(level, last, foamy, fx, t, partial);
        default -> {
        }
      }
    }
    // Pairs with the push at the start of the draw.
    pose.m_85849_();
    buffers.m_109911_();
  }

  private static int lightAt(ClientLevel level, float x, float y, float z) {
    // Samples light slightly above the given point, so a point sitting on the ground does not read
    // the block below it.
    return LevelRenderer.m_109541_(level, BlockPos.m_274561_(x, y + 0.3, z));
  }

  /**
   * Follow a tracked entity's interpolated position; false when it is gone, in which case the
   * caller uses the effect's last known position.
   */
  private static boolean follow(ClientLevel level, Fx fx, int index, float partial) {
    // Also returns false when the effect has no id at that index.
    if (index >= fx.ids.length) {
      return false;
    }
    Entity e = level.m_6815_(fx.ids[index]);
    if (e == null) {
      return false;
    }
    // Blends the previous and current coordinates by the partial tick and stores them in lx/ly/lz.
    // Draws of the same effect later in the frame, such as a geyser core after its column, reuse
    // those values.
    fx.lx = (float) Mth.m_14139_(partial, e.f_19854_, e.m_20185_());
    fx.ly = (float) Mth.m_14139_(partial, e.f_19855_, e.m_20186_());
    fx.lz = (float) Mth.m_14139_(partial, e.f_19856_, e.m_20189_());
    return true;
  }

  // -------------------------------------------------------------------------------------------
  // Water solids — the FrostMeshes path, with water textures
  // -------------------------------------------------------------------------------------------

  // Scratch spine and ring buffers for tubes (single-threaded render).
  private static final float[] PX = new float[64];
  /**
   * Together with PX, these hold the spine points and per-point radius. tube reads them, and every
   * effect drawer writes them right before calling it.
   */
  private static final float[] PY = new float[64];
  private static final float[] PZ = new float[64];
  private static final float[] PR = new float[64];
  /**
   * Ring vertex positions and unit normals, laid out so that ring i occupies slots i * (around +
   * 1) through i * (around + 1) + around.
   */
  private static final float[] RX = new float[64 * 15];
  private static final float[] RY = new float[RX.length];
  private static final float[] RZ = new float[RX.length];
  private static final float[] NX = new float[RX.length];
  private static final float[] NY = new float[RX.length];
  private static final float[] NZ = new float[RX.length];

  /**
   * A textured water tube along the spine in {@code PX/PY/PZ} ({@code count} ≤ 64 points, per-point
   * radius {@code PR}, at most 14 segments around). Ring orientation is flipped where needed to stay
   * consistent between points; {@code closed} joins the last point back to the first.
   */
  private static void tube(PoseStack.Pose p, VertexConsumer vc, int count, int around, boolean closed,
      float uScroll, float vScroll, float vScale, float twist, float alpha, int light) {
    // Fewer than two points make no segment, so a spoutPath result of 0 draws nothing.
    if (count < 2 || alpha <= 0.0F) {
      return;
    }
    // Clamped so that count * (around + 1) stays within the 960-slot ring buffers: 64 points at 14
    // segments needs 64 * 15 = 960.
    around = Math.min(MAX_AROUND, around);

    float pax = 0;
    float pay = 0;
    float paz = 0;
    for (int i = 0; i < count; i++) {
      // Tangent by central difference. Neighbours wrap around on a closed loop and clamp at the
      // ends of an open one, so the first open point uses points 0 and 1.
      int i0 = closed ? (i - 1 + count) % count : Math.max(0, i - 1);
      int i1 = closed ? (i + 1) % count : Math.min(count - 1, i + 1);
      float tx = PX[i1] - PX[i0];
      float ty = PY[i1] - PY[i0];
      float tz = PZ[i1] - PZ[i0];
      float tl = Mth.m_14116_(tx * tx + ty * ty + tz * tz);
      // Coincident neighbours give no direction, so the tangent falls back to straight up.
      if (tl < 1e-5F) {
        tx = 0;
        ty = 1;
        tz = 0;
        tl = 1;
      }
      tx /= tl;
      ty /= tl;
      tz /= tl;
      float ux = 0;
      float uy = 1;
      float uz = 0;
      // A nearly vertical tangent would be almost parallel to the up reference and make the cross
      // product vanish, so X is used as the reference instead.
      if (Math.abs(ty) > 0.95F) {
        ux = 1;
        uy = 0;
      }
      // The side axis is the tangent crossed with the reference, then normalised, which makes it
      // perpendicular to the tangent.
      float ax = ty * uz - tz * uy;
      float ay = tz * ux - tx * uz;
      float az = tx * uy - ty * ux;
      float al = Mth.m_14116_(ax * ax + ay * ay + az * az);
      ax /= al;
      ay /= al;
      az /= al;
      // Flipping the side axis when it points against the previous point's keeps rings from
      // turning half over between points, which would twist the surface.
      if (i > 0 && ax * pax + ay * pay + az * paz < 0) {
        ax = -ax;
        ay = -ay;
        az = -az;
      }
      pax = ax;
      pay = ay;
      paz = az;
      // The third axis is the side crossed with the tangent. The two axes span the ring plane.
      float bx = ay * tz - az * ty;
      float by = az * tx - ax * tz;
      float bz = ax * ty - ay * tx;
      // The loop runs to around inclusive, so the last vertex repeats the first position at angle
      // 2π but gets its own u of 1, closing the texture seam.
      for (int j = 0; j <= around; j++) {
        float an = j * 6.2831855F / around;
        float c = Mth.m_14089_(an);
        float s = Mth.m_14031_(an);
        float nx = ax * c + bx * s;
        float ny = ay * c + by * s;
        float nz = az * c + bz * s;
        int k = i * (around + 1) + j;
        RX[k] = PX[i] + nx * PR[i];
        RY[k] = PY[i] + ny * PR[i];
        RZ[k] = PZ[i] + nz * PR[i];
        NX[k] = nx;
        NY[k] = ny;
        NZ[k] = nz;
      }
    }
    Matrix4f m = p.m_252922_();
    Matrix3f n = p.m_252943_();
    // A closed tube adds one segment from the last point back to point 0.
    int segs = closed ? count : count - 1;
    for (int i = 0; i < segs; i++) {
      int a = i;
      int b = (i + 1) % count;
      float v0 = i * vScale + vScroll;
      float v1 = (i + 1) * vScale + vScroll;
      for (int j = 0; j < around; j++) {
        // u shifts by twist on each segment, and the far edge of each quad adds twist again, so
        // the texture spirals along the tube. v grows by vScale per segment and is offset by
        // vScroll.
        float u0 = (float) j / around + uScroll + twist * i;
        float u1 = (float) (j + 1) / around + uScroll + twist * i;
        int k00 = a * (around + 1) + j;
        int k01 = a * (around + 1) + j + 1;
        int k10 = b * (around + 1) + j;
        int k11 = b * (around + 1) + j + 1;
        // Four vertices per quad, two on ring a and two on ring b, always in the same winding.
        FrostMeshes.vertex(vc, m, n, RX[k00], RY[k00], RZ[k00], 1, 1, 1, alpha, u0, v0, light,
            NX[k00], NY[k00], NZ[k00]);
        FrostMeshes.vertex(vc, m, n, RX[k01], RY[k01], RZ[k01], 1, 1, 1, alpha, u1, v0, light,
            NX[k01], NY[k01], NZ[k01]);
        FrostMeshes.vertex(vc, m, n, RX[k11], RY[k11], RZ[k11], 1, 1, 1, alpha, u1 + twist, v1, light,
            NX[k11], NY[k11], NZ[k11]);
        FrostMeshes.vertex(vc, m, n, RX[k10], RY[k10], RZ[k10], 1, 1, 1, alpha, u0 + twist, v1, light,
            NX[k10], NY[k10], NZ[k10]);
      }
    }
  }

  /**
   * A latitude/longitude water sphere with a per-vertex wobble so bubbles and bursts move like a
   * liquid.
   */
  private static void sphere(PoseStack.Pose p, VertexConsumer vc, float cx, float cy, float cz, float radius,
      int lat, int lon, float uOff, float vOff, float wob, float time, float alpha, int light) {
    // Invisible or tiny spheres emit nothing.
    if (alpha <= 0.0F || radius <= 0.01F) {
      return;
    }
    Matrix4f m = p.m_252922_();
    Matrix3f n = p.m_252943_();
    // Emits lat × lon quads, one per latitude band and longitude step. The indices i + 1 and j + 1
    // reach lat and lon, which are the bottom pole and the seam column.
    for (int i = 0; i < lat; i++) {
      for (int j = 0; j < lon; j++) {
        sphereVertex(vc, m, n, cx, cy, cz, radius, lat, lon, i, j, uOff, vOff, wob, time, alpha, light);
        sphereVertex(vc, m, n, cx, cy, cz, radius, lat, lon, i + 1, j, uOff, vOff, wob, time, alpha, light);
        sphereVertex(vc, m, n, cx, cy, cz, radius, lat, lon, i + 1, j + 1, uOff, vOff, wob, time, alpha, light);
        sphereVertex(vc, m, n, cx, cy, cz, radius, lat, lon, i, j + 1, uOff, vOff, wob, time, alpha, light);
      }
    }
  }

  private static void sphereVertex(VertexConsumer vc, Matrix4f m, Matrix3f n, float cx, float cy,
      float cz, float radius, int lat, int lon, int i, int j, float uOff, float vOff, float wob,
      float time, float alpha, int light) {
    // th runs from 0 at the top pole to π at the bottom, and ph goes once around.
    float th = 3.1415927F * i / lat;
    float ph = 6.2831855F * j / lon;
    float sx = Mth.m_14031_(th) * Mth.m_14089_(ph);
    // y is cos(th), so i = 0 is the top of the sphere.
    float sy = Mth.m_14089_(th);
    float sz = Mth.m_14031_(th) * Mth.m_14031_(ph);
    // The wobble uses j % lon so the seam column j = lon moves with j = 0 and the sphere stays
    // closed. The normal keeps the unwobbled direction.
    float r = radius * (1.0F + wob * Mth.m_14031_(i * 1.3F + (j % lon) * 0.8F + time * 8.0F));
    FrostMeshes.vertex(vc, m, n, cx + sx * r, cy + sy * r, cz + sz * r, 1, 1, 1, alpha,
        (float) j / lon + uOff, (float) i / lat + vOff, light, sx, sy, sz);
  }

  /** A flat water ring/disc on the ground plane. */
  private static void disc(PoseStack.Pose p, VertexConsumer vc, float cx, float cy, float cz, float r0, float r1,
      float spin, float alpha, int light) {
    // A zero or tiny outer radius draws nothing.
    if (alpha <= 0.0F || r1 <= 0.01F) {
      return;
    }
    Matrix4f m = p.m_252922_();
    Matrix3f n = p.m_252943_();
    // 20 quads go around the ring, each spanning r0 to r1 and rotated by spin. Texture v runs from
    // 0 at the inner edge to 0.5 at the outer, and every normal points up.
    int segs = 20;
    for (int s = 0; s < segs; s++) {
      float a0 = s * 6.2831855F / segs + spin;
      float a1 = (s + 1) * 6.2831855F / segs + spin;
      float c0 = Mth.m_14089_(a0), s0 = Mth.m_14031_(a0);
      float c1 = Mth.m_14089_(a1), s1 = Mth.m_14031_(a1);
      float u0 = (float) s / segs, u1 = (float) (s + 1) / segs;
      FrostMeshes.vertex(vc, m, n, cx + c0 * r0, cy, cz + s0 * r0, 1, 1, 1, alpha, u0,
          0, light, 0, 1, 0);
      FrostMeshes.vertex(vc, m, n, cx + c0 * r1, cy, cz + s0 * r1, 1, 1, 1, alpha, u0,
          0.5F, light, 0, 1, 0);
      FrostMeshes.vertex(vc, m, n, cx + c1 * r1, cy, cz + s1 * r1, 1, 1, 1, alpha, u1,
          0.5F, light, 0, 1, 0);
      FrostMeshes.vertex(vc, m, n, cx + c1 * r0, cy, cz + s1 * r0, 1, 1, 1, alpha, u1,
          0, light, 0, 1, 0);
    }
  }

  // -------------------------------------------------------------------------------------------
  // Per-effect rendering
  // -------------------------------------------------------------------------------------------

  private static void drawGeyserWarn(ClientLevel level, PoseStack.Pose p, VertexConsumer vc, Fx fx, float t) {
    // The disc grows over the duration in p[0] and then fades over 0.3s, ending exactly at the
    // lifetime receive gave kind 20.
    float dur = fx.param(0, 1.0F);
    float k = FrostMeshes.smooth((t - fx.t0) / dur);
    float fade = 1.0F - FrostMeshes.smooth((t - fx.t0 - dur) / 0.3F);
    int light = lightAt(level, fx.x, fx.y, fx.z);
    // Growing warning disc on the ground.
    disc(p, vc, fx.x, fx.y + 0.03F, fx.z, 0.0F, 0.5F + 0.7F * k, t * 1.5F, 0.55F * fade, light);
  }

  // Column top: follows the lifted body (capped at the peak) until 0.45s, then sinks back to the
  // ground with an eased ramp.
  private static float columnTop(float age, float ground, float bodyY, float peak) {
    // Example: ground 64, peak 69.4 and body at 66 give max(64.6, min(69.4, 66.2)) = 66.2. The top
    // sits just above the body, but never higher than the peak or lower than 0.6 above the ground.
    if (age < 0.45F) {
      return Math.max(ground + 0.6F, Math.min(peak, bodyY + 0.2F));
    }
    float k = FrostMeshes.smooth((age - 0.45F) / 0.45F);
    // After 0.45s the ramp blends from that same capped height down to the ground, reaching it at
    // 0.9s.
    return Mth.m_14179_(k, Math.max(ground + 0.6F, Math.min(peak, bodyY + 0.2F)), ground);
  }

  private static void drawGeyser(ClientLevel level, PoseStack.Pose p, VertexConsumer vc, Fx fx, float t,
      float partial) {
    float age = t - fx.t0;
    // The peak is the lift height in p[0] (default 5) plus 0.4 above the ground.
    float peak = fx.y + fx.param(0, 5.0F) + 0.4F;
    boolean seen = follow(level, fx, 0, partial);
    float cx = fx.x;
    float cz = fx.z;
    // When the lifted entity is not loaded, its height is simulated as a linear rise to the full
    // lift over 0.45s.
    float bodyY = seen ? fx.ly : fx.y + Math.min(1.0F, age / 0.45F) * fx.param(0, 5.0F);
    int light = lightAt(level, cx, fx.y, cz);
    // The column fades out between 0.75s and about 1.05s of the 2s life.
    float fade = 1.0F - FrostMeshes.smooth((age - 0.75F) / 0.3F);
    column(p, vc, cx, fx.y, cz, columnTop(age, fx.y, bodyY, peak), 0.55F, age, fade, light, fx.seed);

    // Ring-out ground ripple.
    disc(p, vc, cx, fx.y + 0.04F, cz, 0.0F, 1.3F * Math.min(1.0F, age / 0.2F), -t * 2.0F,
        0.5F * (1.0F - FrostMeshes.smooth((age - 1.2F) / 0.7F)), light);

    // Smaller columns under the other tracked entities, starting 0.1s later.
    if (fx.bases != null) {
      // bases index i matches ids[i + 1], since receive filled bases from ids[1] onward.
      for (int i = 0; i < fx.bases.length / 3; i++) {
        float a2 = age - 0.10F;
        if (a2 <= 0) {
          continue;
        }
        float bx = fx.bases[i * 3];
        float by = fx.bases[i * 3 + 1];
        float bz = fx.bases[i * 3 + 2];
        Entity e = level.m_6815_(fx.ids[i + 1]);
        // A missing entity again gets a simulated rise, here a fixed 5 blocks, to go with the peak
        // of by + 5.4 used for these columns.
        float ey = e != null ? (float) Mth.m_14139_(partial, e.f_19855_, e.m_20186_())
            : by + Math.min(1.0F, a2 / 0.45F) * 5.0F;
        column(p, vc, bx, by, bz, columnTop(a2, by, ey, by + 5.4F), 0.38F, a2,
            1.0F - FrostMeshes.smooth((a2 - 0.75F) / 0.3F), lightAt(level, bx, by, bz), fx.seed + i + 1);
      }
    }
  }

  private static void column(PoseStack.Pose p, VertexConsumer vc, float x, float ground, float z, float top,
      float radius, float age, float alpha, int light, long seed) {
    // Columns shorter than 0.15 are skipped.
    float h = top - ground;
    if (h < 0.15F || alpha <= 0.0F) {
      return;
    }
    // Uses about 2.5 spine points per block, kept within 3 to 30. For example, height 4 gives
    // (int) 10 + 2 = 12 points.
    int count = Mth.m_14045_((int) (h * 2.5F) + 2, 3, 30);
    for (int i = 0; i < count; i++) {
      float s = (float) i / (count - 1);
      // The sway is driven by age and the seed, so columns of the same geyser move out of step
      // with each other.
      float sway = 0.08F * Mth.m_14031_(s * 5.0F + age * 9.0F + seed);
      PX[i] = x + sway;
      PY[i] = ground + h * s;
      PZ[i] = z + 0.08F * Mth.m_14089_(s * 4.0F + age * 8.0F + seed);
      // The radius tapers from 1.15 × radius at the base to 0.85 × at the top, with a small pulse
      // along the spine.
      PR[i] = radius * (1.15F - 0.30F * s) * (1.0F + 0.12F * Mth.m_14031_(i * 1.9F + age * 14.0F));
    }
    tube(p, vc, count, 12, false, age * 0.6F, -age * 4.0F, 0.22F, 0, 0.85F * alpha, light);
  }

  /**
   * Runs in the foam pass after drawGeyser for the same effect. Its follow call refreshes ly, or
   * keeps the last known value when the entity is gone, and the core shares the column's top
   * height. Its fade matches the column body, and cores shorter than 0.3 are skipped, a higher
   * threshold than the body's 0.15.
   */
  private static void drawGeyserCore(ClientLevel level, PoseStack.Pose p, VertexConsumer vc, Fx fx, float t,
      float partial) {
    float age = t - fx.t0;
    follow(level, fx, 0, partial);
    float peak = fx.y + fx.param(0, 5.0F) + 0.4F;
    float top = columnTop(age, fx.y, fx.ly, peak);
    float h = top - fx.y;
    if (h < 0.3F) {
      return;
    }
    int count = Mth.m_14045_((int) (h * 2.0F) + 2, 3, 24);
    for (int i = 0; i < count; i++) {
      float s = (float) i / (count - 1);
      PX[i] = fx.x;
      PY[i] = fx.y + h * s;
      PZ[i] = fx.z;
      // A straight, unswayed spine with a thin radius, so the foam shows inside the wavy body.
      PR[i] = 0.26F * (1.0F - 0.30F * s);
    }
    // Foam core, fading with the column body.
    tube(p, vc, count, 8, false, -age, -age * 6.0F, 0.30F, 0, 0.7F * (1.0F - FrostMeshes.smooth((age - 0.75F) / 0.3F)),
        lightAt(level, fx.x, fx.y, fx.z));
  }

  /**
   * Places the charge swirl beside the player. The yaw times 0.017453292 converts degrees to
   * radians, and forward is (-sin, cos). side scales a vector at right angles to forward, so side
   * 1 puts the point 1.15 to one side, 0.2 behind and 1.35 up. out[0..2] receive the point and
   * out[3..4] the forward vector.
   */
  private static boolean spoutOrigin(Player player, float partial, int side, float[] out) {
    float yaw = Mth.m_14179_(partial, player.f_19859_, player.m_146908_()) * 0.017453292F;
    float fx = -Mth.m_14031_(yaw);
    float fz = Mth.m_14089_(yaw);
    float rx = -fz * side;
    float rz = fx * side;
    out[0] = (float) Mth.m_14139_(partial, player.f_19854_, player.m_20185_()) + rx * 1.15F - fx * 0.20F;
    out[1] = (float) Mth.m_14139_(partial, player.f_19855_, player.m_20186_()) + 1.35F;
    out[2] = (float) Mth.m_14139_(partial, player.f_19856_, player.m_20189_()) + rz * 1.15F - fz * 0.20F;
    out[3] = fx;
    out[4] = fz;
    return true;
  }

  /**
   * Shared output array for spoutOrigin, reused by rendering and ticking. Its contents are only
   * meaningful right after a call.
   */
  private static final float[] ORIGIN = new float[5];
  /**
   * Shield bubble radius. It is also the burst wave's starting radius and is used for shield
   * particles and the shield pop.
   */
  private static final float SHIELD_R = 1.35F;

  private static void drawCharge(ClientLevel level, PoseStack.Pose p, VertexConsumer vc, Charge ch, float t,
      float partial) {
    // The swirl shows only while the player is loaded and the charge has not passed t1.
    Player player = level.m_46003_(ch.player);
    if (player == null || t > ch.t1 || !spoutOrigin(player, partial, 1, ORIGIN)) {
      return;
    }
    // The swirl radius grows from 0.25 to 0.75 over the charge. The 0.1s floor keeps the division
    // away from zero.
    float k = FrostMeshes.smooth((t - ch.t0) / Math.max(0.1F, ch.t1 - ch.t0));
    vortex(p, vc, ORIGIN[0], ORIGIN[1], ORIGIN[2], ORIGIN[3], ORIGIN[4], 0.25F + 0.5F * k, t, 0.85F,
        lightAt(level, ORIGIN[0], ORIGIN[1], ORIGIN[2]));
  }

  /** Two counter-rotating water rings in the vertical plane facing along (fx, fz). */
  private static void vortex(PoseStack.Pose p, VertexConsumer vc, float cx, float cy, float cz, float fx, float fz,
      float radius, float t, float alpha, int light) {
    // The side vector is forward turned 90° in the horizontal plane. Together with world up, it
    // spans the vertical ring plane.
    float sx = -fz;
    float sz = fx;
    // Outer ring.
    int count = 24;
    for (int i = 0; i < count; i++) {
      float an = i * 6.2831855F / count + t * 7.0F;
      float r = radius * (0.85F + 0.15F * Mth.m_14031_(i * 2.0F + t * 10.0F));
      PX[i] = cx + sx * Mth.m_14089_(an) * r;
      PY[i] = cy + Mth.m_14031_(an) * r;
      PZ[i] = cz + sz * Mth.m_14089_(an) * r;
      // The tube radius grows with the ring; for example, radius 0.75 gives 0.195.
      PR[i] = 0.12F + 0.10F * radius;
    }
    tube(p, vc, count, 8, true, -t * 3.0F, t * 5.0F, 0.25F, 0, alpha, light);
    // Inner ring: half the radius, spinning the other way.
    count = 18;
    for (int i = 0; i < count; i++) {
      float an = i * 6.2831855F / count - t * 9.0F;
      float r = radius * 0.5F;
      // The inner ring sits 0.05 in front of the outer one, so the two do not overlap exactly.
      PX[i] = cx + sx * Mth.m_14089_(an) * r + fx * 0.05F;
      PY[i] = cy + Mth.m_14031_(an) * r;
      PZ[i] = cz + sz * Mth.m_14089_(an) * r + fz * 0.05F;
      PR[i] = 0.10F;
    }
    tube(p, vc, count, 6, true, t * 4.0F, -t * 6.0F, 0.30F, 0, alpha * 0.8F, light);
  }

  /**
   * Spout beam path from the effect origin to the tracked target (or its last known position), with
   * a wavy offset that fades at both ends. Fills the spine buffers and returns the point count, or 0
   * when there is nothing to draw.
   */
  private static int spoutPath(ClientLevel level, Fx fx, float t, float partial, float radiusScale) {
    // The travel time in p[0] is floored at 0.1s so head never divides by zero. head goes from 0
    // to 1 over that time.
    float travel = Math.max(0.1F, fx.param(0, 0.4F));
    float age = t - fx.t0;
    float head = Math.min(1.0F, age / travel);
    // The tail starts chasing the head 0.45s after arrival, and the path is gone once the tail
    // reaches the end about 0.35s later.
    float tail = FrostMeshes.smooth((age - travel - 0.45F) / 0.35F);
    if (tail >= 0.99F) {
      return 0;
    }
    float ex;
    float ey;
    float ez;
    // Follows index 1, the target. The beam aims at 0.55 of its height above its feet.
    if (follow(level, fx, 1, partial)) {
      Entity e = level.m_6815_(fx.ids[1]);
      ex = fx.lx;
      ey = fx.ly + (e != null ? e.m_20206_() * 0.55F : 1.0F);
      ez = fx.lz;
    } else {
      // Without the target, the last known position is used. If the target was never seen,
      // lx/ly/lz still hold the origin, and the check below returns 0.
      ex = fx.lx;
      ey = fx.ly + 1.0F;
      ez = fx.lz;
      if (ex == fx.x && ey == fx.y + 1.0F && ez == fx.z) {
        return 0; // target never resolved
      }
    }
    float dx = ex - fx.x;
    float dy = ey - fx.y;
    float dz = ez - fx.z;
    float len = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
    // A target within 0.3 of the origin leaves nothing to draw.
    if (len < 0.3F) {
      return 0;
    }
    float nx = dx / len;
    float ny = dy / len;
    float nz = dz / len;
    // The side vector is the horizontal perpendicular of the beam direction. A straight-up or
    // straight-down beam has no such perpendicular, so side falls back to X.
    float sx = -nz;
    float sz = nx;
    float sl = Mth.m_14116_(sx * sx + sz * sz);
    if (sl < 1e-4F) {
      sx = 1;
      sz = 0;
      sl = 1;
    }
    sx /= sl;
    sz /= sl;
    // A third axis built from forward and side lets the wave move in two perpendicular directions.
    float ux = ny * sz * -1; // roughly up, from forward and side
    float uy = nz * sx - nx * sz;
    float uz = ny * sx;
    // Uses about 1.6 points per block plus 4, within 6 to 64. For example, length 10 gives 20
    // points.
    int count = Mth.m_14045_((int) (len * 1.6F) + 4, 6, 64);
    // The phase comes from the seed, so each spout waves differently.
    float phase = FrostMeshes.rand(fx.seed, 0, 0) * 6.28F;
    for (int i = 0; i < count; i++) {
      float s = tail + (head - tail) * i / (count - 1); // tail → head along the path
      // The amplitude follows sin(π s), which is zero at both ends, so the beam stays pinned to
      // the origin and the target.
      float env = Mth.m_14031_((float) Math.PI * Math.min(1.0F, s)) * 0.55F; // wave amplitude
      float w1 = env * Mth.m_14031_(s * 9.0F - age * 9.0F + phase);
      float w2 = env * 0.7F * Mth.m_14031_(s * 7.0F - age * 7.0F + phase * 1.7F);
      PX[i] = fx.x + dx * s + sx * w1 + ux * w2;
      PY[i] = fx.y + dy * s + uy * w2;
      PZ[i] = fx.z + dz * s + sz * w1 + uz * w2;
      float bulge = 1.0F + 0.15F * Mth.m_14031_(i * 1.7F - age * 16.0F);
      // The radius narrows near the head: within about 0.43 blocks behind it the taper is below 1,
      // so the growing front looks rounded.
      float taper = Math.min(1.0F, (head - s) * len * 1.5F + 0.35F); // soften the growing head
      PR[i] = 0.46F * radiusScale * bulge * Math.min(1.0F, taper);
    }
    return count;
  }

  private static void drawSpout(ClientLevel level, PoseStack.Pose p, VertexConsumer vc, Fx fx, float t,
      float partial) {
    float age = t - fx.t0;
    int light = lightAt(level, fx.x, fx.y, fx.z);
    // The swirl at the origin fades out starting at travel + 0.3s, over 0.4s.
    float vAlpha = 1.0F - FrostMeshes.smooth((age - fx.param(0, 0.4F) - 0.30F) / 0.4F);
    Entity caster = fx.ids.length > 0 ? level.m_6815_(fx.ids[0]) : null;
    // Without a caster, the swirl faces +Z.
    float fxDir = 0;
    float fzDir = 1;
    if (caster != null) {
      float yaw = caster.m_146908_() * 0.017453292F;
      fxDir = -Mth.m_14031_(yaw);
      fzDir = Mth.m_14089_(yaw);
    }
    vortex(p, vc, fx.x, fx.y, fx.z, fxDir, fzDir, 0.75F, t, 0.85F * vAlpha, light);

    // The beam along the resolved path.
    int count = spoutPath(level, fx, t, partial, 1.0F);
    // count is 0 once the beam is gone, and tube ignores that.
    tube(p, vc, count, 12, false, age * 2.5F, -age * 6.0F, 0.35F, 0.06F, 0.88F, light);
  }

  private static void drawSpoutCore(ClientLevel level, PoseStack.Pose p, VertexConsumer vc, Fx fx, float t,
      float partial) {
    float age = t - fx.t0;
    // Same path at 0.55 of the radius for the foam core. The call rewrites the spine buffers after
    // the body's tube has already consumed them.
    int count = spoutPath(level, fx, t, partial, 0.55F);
    tube(p, vc, count, 8, false, -age * 4.0F, -age * 8.0F, 0.40F, 0.12F, 0.65F,
        lightAt(level, fx.x, fx.y, fx.z));
  }

  /** Water ball around the tracked entity, swelling in and popping at the end. */
  private static void drawBall(ClientLevel level, PoseStack.Pose p, VertexConsumer vc, Fx fx, float t,
      float partial) {
    float age = t - fx.t0;
    float dur = fx.param(0, 1.0F);
    float cx = fx.x;
    float cy = fx.y;
    float cz = fx.z;
    // Defaults used when the entity is missing: the centre stays at the effect position and the
    // radius is 0.95.
    float radius = 0.95F;
    if (follow(level, fx, 0, partial)) {
      Entity e = level.m_6815_(fx.ids[0]);
      float hgt = e != null ? e.m_20206_() : 1.8F;
      cx = fx.lx;
      cy = fx.ly + hgt * 0.5F;
      cz = fx.lz;
      // The radius comes from the entity height with a 0.8 floor; for example, height 1.8 gives
      // 1.116.
      radius = Math.max(0.8F, hgt * 0.62F);
    }
    // grow reaches full in 0.15s. pop rises over the last 0.12s of the duration, swelling the ball
    // by up to 60% while it fades out.
    float grow = FrostMeshes.smooth(age / 0.15F);
    float pop = FrostMeshes.smooth((age - dur + 0.12F) / 0.12F);
    int light = lightAt(level, cx, cy, cz);
    sphere(p, vc, cx, cy, cz, radius * (0.4F + 0.6F * grow) * (1.0F + 0.6F * pop), 10, 16,
        age * 1.8F, age * 0.4F, 0.05F, age, 0.8F * (1.0F - pop), light);
    // Pull ring on the ground when a pull radius is given.
    float pull = fx.param(1, 0.0F);
    if (pull > 0) {
      // The pull ring sits at ly, the last followed foot height, or at the effect y when the
      // entity was never followed.
      float gy = fx.ly;
      disc(p, vc, cx, gy + 0.04F, cz, 0.30F, pull * grow, -age * 4.0F, 0.45F * (1.0F - pop), light);
    }
  }

  /** Shield bubble around the tracked entity, with a ring on the ground. */
  private static void drawShield(ClientLevel level, PoseStack.Pose p, VertexConsumer vc, Fx fx, float t,
      float partial, Minecraft mc) {
    // An unloaded wearer draws nothing; the bubble does not stay behind at the last position.
    if (!follow(level, fx, 0, partial)) {
      return;
    }
    float age = t - fx.t0;
    float grow = FrostMeshes.smooth(age / 0.35F);
    // Fainter for the wearer in first person so it does not cover the view.
    float alpha = 0.50F;
    if (mc.f_91074_ != null && mc.f_91074_.m_19879_() == fx.ids[0] && mc.f_91066_.m_92176_().m_90612_()) {
      alpha = 0.16F;
    }
    int light = lightAt(level, fx.lx, fx.ly, fx.lz);
    // The centre rises from 0.5 to 1.0 above the feet as the bubble grows, and the radius from
    // 0.25 of SHIELD_R to the full value.
    float cy = fx.ly + 1.0F * (0.5F + 0.5F * grow);
    sphere(p, vc, fx.lx, cy, fx.lz, SHIELD_R * (0.25F + 0.75F * grow), 12, 20,
        age * 0.35F, age * 0.12F, 0.025F, age, alpha * (0.4F + 0.6F * grow), light);
    // Water halo ring on the footprint.
    disc(p, vc, fx.lx, fx.ly + 0.03F, fx.lz, 0.0F, SHIELD_R * 1.05F * grow, age * 0.8F, 0.35F, light);
  }

  /** Hit ripple: a spreading ring on the shield surface, facing the hit point. */
  private static void drawRipple(ClientLevel level, PoseStack.Pose p, VertexConsumer vc, Fx fx, float t,
      float partial) {
    if (!follow(level, fx, 0, partial)) {
      return;
    }
    // Progress runs from 0 to 1 over 0.55s, the lifetime receive gives kind 25.
    float k = (t - fx.t0) / 0.55F;
    float cx = fx.lx;
    float cy = fx.ly + 1.0F;
    float cz = fx.lz;
    // Here fx.x/y/z is the hit point, and the direction runs from the shield centre, 1 block above
    // the feet, toward it.
    float dx = fx.x - cx;
    float dy = (fx.y - cy) * 0.3F; // flatten the vertical offset
    float dz = fx.z - cz;
    float dl = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
    // A hit exactly at the centre has no direction to face.
    if (dl < 1e-3F) {
      return;
    }
    dx /= dl;
    dy /= dl;
    dz /= dl;
    // Side and up vectors around the hit direction.
    float sx = -dz;
    float sz = dx;
    float sl = Mth.m_14116_(sx * sx + sz * sz);
    if (sl < 1e-3F) {
      sx = 1;
      sz = 0;
      sl = 1;
    }
    sx /= sl;
    sz /= sl;
    // The up vector completes a frame with the hit direction and the side vector.
    float ux = dy * sz;
    float uy = dz * sx - dx * sz;
    float uz = -dy * sx;
    // The ring widens from 0.15 to 0.95 around the hit direction.
    float spread = 0.15F + 0.80F * k;
    int count = 20;
    for (int i = 0; i < count; i++) {
      float an = i * 6.2831855F / count;
      float qx = dx + (sx * Mth.m_14089_(an) + ux * Mth.m_14031_(an)) * spread;
      float qy = dy + uy * Mth.m_14031_(an) * spread;
      float qz = dz + (sz * Mth.m_14089_(an) + uz * Mth.m_14031_(an)) * spread;
      // Each ring point is normalised and pushed out to 1.38, just outside SHIELD_R, so the ripple
      // lies on the bubble.
      float ql = Mth.m_14116_(qx * qx + qy * qy + qz * qz);
      PX[i] = cx + qx / ql * 1.38F;
      PY[i] = cy + qy / ql * 1.38F;
      PZ[i] = cz + qz / ql * 1.38F;
      PR[i] = 0.05F;
    }
    tube(p, vc, count, 5, true, 0, k, 0.3F, 0, 0.85F * (1.0F - k), lightAt(level, cx, fx.ly, cz));
  }

  /** Burst: a short-lived expanding bubble, then expanding rings and a ground disc. */
  private static void drawBurst(ClientLevel level, PoseStack.Pose p, VertexConsumer vc, Fx fx, float t,
      float partial) {
    float age = t - fx.t0;
    float radius = fx.param(0, 4.0F);
    float cx = fx.x;
    float gy = fx.y;
    float cz = fx.z;
    int light = lightAt(level, cx, gy, cz);

    // Bubble expanding and fading over the first 0.25s.
    float open = Math.min(1.0F, age / 0.25F);
    // The bubble shows only during the first 0.25s and while its entity is loaded. It grows to 1.9
    // × SHIELD_R while fading.
    if (open < 1.0F && follow(level, fx, 0, partial)) {
      sphere(p, vc, fx.lx, fx.ly + 1.0F, fx.lz, SHIELD_R * (1.0F + 0.9F * open), 12, 20,
          age, 0, 0.03F, age, 0.55F * (1.0F - open), light);
    }

    // Expanding wave ring, flattening as it grows, with a lower inner ring.
    float k = 1.0F - (1.0F - Math.min(1.0F, age / 1.0F)) * (1.0F - Math.min(1.0F, age / 1.0F));
    // Fades from 0.75s to 1.3s, inside the 1.4s life receive gives kind 26.
    float fade = 1.0F - FrostMeshes.smooth((age - 0.75F) / 0.55F);
    // The radius goes from SHIELD_R to the burst radius plus 0.3. With radius 4 at age 0.5, r =
    // 1.35 + 2.95 × 0.75 ≈ 3.56 and h = 0.75 × 0.4375 + 0.12 ≈ 0.45, so the wave lowers as it
    // spreads.
    float r = 1.35F + (radius + 0.30F - 1.35F) * k;
    float h = 0.75F * (1.0F - 0.75F * k) + 0.12F;
    int count = 40;
    for (int i = 0; i < count; i++) {
      float an = i * 6.2831855F / count;
      float wob = 1.0F + 0.06F * Mth.m_14031_(i * 0.9F + age * 9.0F);
      PX[i] = cx + Mth.m_14089_(an) * r * wob;
      PY[i] = gy + h * 0.55F;
      PZ[i] = cz + Mth.m_14031_(an) * r * wob;
      PR[i] = h * 0.60F;
    }
    tube(p, vc, count, 8, true, -age * 3.0F, age * 2.0F, 0.30F, 0, 0.85F * fade, light);
    // The inner ring reuses the same buffers at 82% of the radius, set lower and thinner.
    for (int i = 0; i < count; i++) {
      float an = i * 6.2831855F / count;
      PX[i] = cx + Mth.m_14089_(an) * r * 0.82F;
      PY[i] = gy + h * 0.25F;
      PZ[i] = cz + Mth.m_14031_(an) * r * 0.82F;
      PR[i] = h * 0.35F;
    }
    tube(p, vc, count, 6, true, age * 2.0F, age * 2.5F, 0.30F, 0, 0.60F * fade, light);

    // Ground disc.
    disc(p, vc, cx, gy + 0.03F, cz, 0.0F, r, age * 0.5F, 0.30F * (1.0F - FrostMeshes.smooth((age - 0.6F) / 0.8F)), light);
  }

  /** Orb impact: a fading, swelling sphere plus a spreading ring and disc on the ground. */
  private static void drawOrbSplash(ClientLevel level, PoseStack.Pose p, VertexConsumer vc, Fx fx, float t) {
    float age = t - fx.t0;
    int light = lightAt(level, fx.x, fx.y, fx.z);
    // k goes from 0 to 1 over 0.6s. The sphere's alpha falls with (1 − k) squared, while the ring
    // radius eases out.
    float k = Math.min(1.0F, age / 0.6F);
    sphere(p, vc, fx.x, fx.y, fx.z, 0.32F * (1.0F + 1.5F * k), 8, 12, age, 0, 0.03F, age,
        0.6F * (1.0F - k) * (1.0F - k), light);
    // Ground height comes from the first parameter, else one block below.
    float gy = fx.param(0, fx.y - 1.0F);
    float ring = 1.0F - (1.0F - k) * (1.0F - k);
    int count = 28;
    for (int i = 0; i < count; i++) {
      float an = i * 6.2831855F / count;
      float r = 0.30F + 1.5F * ring;
      PX[i] = fx.x + Mth.m_14089_(an) * r;
      PY[i] = gy + 0.06F;
      PZ[i] = fx.z + Mth.m_14031_(an) * r;
      PR[i] = 0.07F;
    }
    tube(p, vc, count, 5, true, 0.0F, age, 0.3F, 0.0F, 0.8F * (1.0F - k), light);
    disc(p, vc, fx.x, gy + 0.03F, fx.z, 0.0F, 1.2F * Math.min(1.0F, age / 0.3F), age * 0.3F,
        0.35F * (1.0F - FrostMeshes.smooth((age - 0.5F) / 0.9F)), light);
  }

  // -------------------------------------------------------------------------------------------
  // Shared water primitives and particles
  // -------------------------------------------------------------------------------------------

  /** Helpers for other renderers that draw with the same water primitives. */
  public static VertexConsumer waterBuffer(MultiBufferSource buffers, boolean foamy) {
    // For outside renderers: uses the same textures and render type as this class's two passes.
    return buffers.m_6299_(RenderType.m_110473_(foamy ? FOAMY : WATER));
  }

  public static void waterSphere(PoseStack.Pose p, VertexConsumer vc, float cx, float cy, float cz,
      float radius, float uOff, float vOff, float wob, float time, float alpha, int light) {
    // Uses a fixed 8 × 12 resolution.
    sphere(p, vc, cx, cy, cz, radius, 8, 12, uOff, vOff, wob, time, alpha, light);
  }

  public static void waterTube(PoseStack.Pose p, VertexConsumer vc, float[] xs, float[] ys, float[] zs,
      float[] rs, int count, int around, float uScroll, float vScroll, float vScale, float alpha,
      int light) {
    // Copies into the shared spine buffers, so count is cut to 64 and to the length of xs. ys, zs
    // and rs must be at least that long, and the call overwrites any spine another draw left
    // there.
    count = Math.min(Math.min(count, PX.length), xs.length);
    for (int i = 0; i < count; i++) {
      PX[i] = xs[i];
      PY[i] = ys[i];
      PZ[i] = zs[i];
      PR[i] = rs[i];
    }
    tube(p, vc, count, around, false, uScroll, vScroll, vScale, 0.0F, alpha, light);
  }

  private static void particle(ClientLevel level, ParticleOptions type, double x, double y, double z,
      double vx, double vy, double vz) {
    level.m_7106_(type, x, y, z, vx, vy, vz);
  }

  /**
   * Spawns n particles on a sphere of radius r. a is a random azimuth and b a random elevation in
   * −π/2..π/2, and each particle moves outward with a slight lift. Every third one is a foam dust.
   * Does nothing without a level.
   */
  private static void popParticles(ClientLevel level, float x, float y, float z, float r, int n) {
    if (level == null) {
      return;
    }
    for (int i = 0; i < n; i++) {
      double a = level.f_46441_.m_188500_() * Math.PI * 2;
      double b = level.f_46441_.m_188500_() * Math.PI - Math.PI / 2;
      double dx = Math.cos(a) * Math.cos(b);
      double dy = Math.sin(b);
      double dz = Math.sin(a) * Math.cos(b);
      particle(level, i % 3 == 0 ? FOAM : ParticleTypes.f_123769_, x + dx * r, y + dy * r, z + dz * r,
          dx * 0.15, 0.1 + dy * 0.1, dz * 0.15);
    }
  }

  /**
   * Runs once per client tick for each live effect that has started.
   */
  private static void tickParticles(ClientLevel level, Fx fx, float t) {
    float age = t - fx.t0;
    RandomSource random = level.f_46441_;
    switch (fx.kind) {
      case 20 -> {
        // The spray follows the warning disc's growing radius.
        float r = 0.5F + 0.7F * Math.min(1.0F, age / fx.param(0, 1.0F));
        for (int i = 0; i < 4; i++) {
          double a = random.m_188500_() * Math.PI * 2;
          double d = random.m_188500_() * r;
          particle(level, i == 0 ? ParticleTypes.f_123769_ : ParticleTypes.f_123772_, fx.x + Math.cos(a) * d,
              fx.y + 0.1, fx.z + Math.sin(a) * d, 0, 0.05, 0);
        }
      }
      case 21 -> {
        // Geyser spray stops after 1.1s. The top uses ly as the renderer last left it.
        if (age > 1.1F) {
          return;
        }
        float top = columnTop(age, fx.y, fx.ly, fx.y + fx.param(0, 5.0F) + 0.4F);
        for (int i = 0; i < 6; i++) {
          double a = random.m_188500_() * Math.PI * 2;
          particle(level, i % 2 == 0 ? FOAM : ParticleTypes.f_123769_, fx.x + Math.cos(a) * 0.5, top,
              fx.z + Math.sin(a) * 0.5, Math.cos(a) * 0.12, 0.15, Math.sin(a) * 0.12);
          particle(level, ParticleTypes.f_123804_, fx.x + Math.cos(a) * 0.8,
              fx.y + random.m_188500_() * (top - fx.y), fx.z + Math.sin(a) * 0.8, 0, 0, 0);
        }
        // An extra outward ring of spray in the first 0.3s.
        if (age < 0.30F) {
          for (int i = 0; i < 8; i++) {
            double a = random.m_188500_() * Math.PI * 2;
            particle(level, ParticleTypes.f_123769_, fx.x + Math.cos(a) * 1.1, fx.y + 0.1,
                fx.z + Math.sin(a) * 1.1, Math.cos(a) * 0.2, 0.2, Math.sin(a) * 0.2);
          }
        }
      }
      case 22 -> {
        float travel = fx.param(0, 0.4F);
        // Origin spray lasts until 0.5s after travel, and target splashes start once travel is
        // over.
        if (age > travel + 0.5F) {
          return;
        }
        Entity target = fx.ids.length > 1 ? level.m_6815_(fx.ids[1]) : null;
        for (int i = 0; i < 4; i++) {
          double a = random.m_188500_() * Math.PI * 2;
          particle(level, i % 2 == 0 ? BLUE : ParticleTypes.f_123769_,
              fx.x + Math.cos(a) * 0.6, fx.y + Math.sin(a) * 0.6, fx.z, 0, 0.02, 0);
        }
        if (target != null && age >= travel) {
          for (int i = 0; i < 6; i++) {
            particle(level, i % 2 == 0 ? FOAM : ParticleTypes.f_123769_,
                target.m_20185_() + random.m_188583_() * 0.4,
                target.m_20186_() + target.m_20206_() * 0.6,
                target.m_20189_() + random.m_188583_() * 0.4,
                random.m_188583_() * 0.1, 0.12, random.m_188583_() * 0.1);
          }
        }
      }
      case 23 -> {
        Entity e = fx.ids.length > 0 ? level.m_6815_(fx.ids[0]) : null;
        float cx = e != null ? (float) e.m_20185_() : fx.x;
        float cz = e != null ? (float) e.m_20189_() : fx.z;
        float cy = e != null ? (float) e.m_20186_() + e.m_20206_() * 0.5F : fx.y;
        // At the end of the duration, one pop burst fires. Later ticks until t1 fall through to
        // the bubbles below, because done is set by then.
        if (age >= fx.param(0, 1.0F) && !fx.done) {
          fx.done = true;
          popParticles(level, cx, cy, cz, 1.0F, 40);
          return;
        }
        for (int i = 0; i < 2; i++) {
          double a = random.m_188500_() * Math.PI * 2;
          particle(level, ParticleTypes.f_123772_, cx + Math.cos(a) * 0.5, cy - 0.4,
              cz + Math.sin(a) * 0.5, 0, 0.08, 0);
        }
        float pull = fx.param(1, 0.0F);
        if (pull > 0) {
          double a = random.m_188500_() * Math.PI * 2;
          particle(level, ParticleTypes.f_123769_, cx + Math.cos(a) * pull, fx.ly + 0.1,
              cz + Math.sin(a) * pull, -Math.cos(a) * 0.2, 0.05, -Math.sin(a) * 0.2);
        }
      }
      case 24 -> {
        if (fx.ids.length == 0) {
          return;
        }
        Entity e = level.m_6815_(fx.ids[0]);
        // Fires on roughly one tick in three.
        if (e != null && random.m_188503_(3) == 0) {
          double a = random.m_188500_() * Math.PI * 2;
          double b = random.m_188500_() * 1.2;
          particle(level, ParticleTypes.f_123804_, e.m_20185_() + Math.cos(a) * Math.sin(b) * SHIELD_R,
              e.m_20186_() + 1.0 + Math.cos(b) * SHIELD_R, e.m_20189_() + Math.sin(a) * Math.sin(b) * SHIELD_R,
              0, 0, 0);
        }
      }
      case 26 -> {
        if (age > 1.0F) {
          return;
        }
        float radius = fx.param(0, 4.0F);
        // The same ease-out as drawBurst's k, so the spray rides the edge of the wave.
        float k = 1.0F - (1.0F - age) * (1.0F - age);
        float r = SHIELD_R + (radius + 0.30F - SHIELD_R) * k;
        for (int i = 0; i < 10; i++) {
          double a = random.m_188500_() * Math.PI * 2;
          particle(level, i % 2 == 0 ? FOAM : ParticleTypes.f_123769_,
              fx.x + Math.cos(a) * r, fx.y + 0.5, fx.z + Math.sin(a) * r,
              Math.cos(a) * 0.15, 0.12, Math.sin(a) * 0.15);
        }
      }
      case 27 -> {
        // Orb splash particles fire only on the first tick that reaches them.
        if (fx.done) {
          return;
        }
        fx.done = true;
        popParticles(level, fx.x, fx.y, fx.z, 0.4F, 34);
        for (int i = 0; i < 10; i++) {
          particle(level, ParticleTypes.f_123804_, fx.x + random.m_188583_() * 0.4,
              fx.y, fx.z + random.m_188583_() * 0.4, 0, 0, 0);
        }
      }
      default -> {
      }
    }
  }

  @SubscribeEvent
  public static void onClientTick(TickEvent.ClientTickEvent event) {
    // Runs at the end of the tick only. Empty lists skip the level lookup.
    if (event.phase != TickEvent.Phase.END || (FX.isEmpty() && CHARGES.isEmpty())) {
      return;
    }
    ClientLevel level = Minecraft.m_91087_().f_91073_;
    // No level means the world is gone, so every entry is dropped.
    if (level == null) {
      FX.clear();
      CHARGES.clear();
      return;
    }
    float t = now(0.0F);

    Iterator<Fx> it = FX.iterator();
    while (it.hasNext()) {
      Fx fx = it.next();
      // Expiry is checked before particles, so an effect never emits on a tick after t1.
      if (t > fx.t1) {
        // An expiring shield bubble bursts into particles.
        if (fx.kind == 24) {
          // Pops at the last followed position, since the entity may already be gone.
          popParticles(level, fx.lx, fx.ly + 1.0F, fx.lz, SHIELD_R, 24);
        }
        it.remove();
        continue;
      }
      if (t >= fx.t0) {
        tickParticles(level, fx, t);
      }
    }
    CHARGES.removeIf(c -> t > c.t1);
    for (Charge ch : CHARGES) {
      Player player = level.m_46003_(ch.player);
      if (player == null) {
        continue;
      }
      // Uses partial 1.0, the current position, because ticks have no frame fraction.
      spoutOrigin(player, 1.0F, 1, ORIGIN);
      double a = level.f_46441_.m_188500_() * Math.PI * 2;
      particle(level, ParticleTypes.f_123769_, ORIGIN[0] + Math.cos(a) * 0.5,
          ORIGIN[1] + Math.sin(a) * 0.5, ORIGIN[2], 0, 0.02, 0);
    }
  }

  /** Drop everything on disconnect. */
  @SubscribeEvent
  public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
    // Keeps effects and swirls from carrying over into the next world.
    FX.clear();
    CHARGES.clear();
  }
}
