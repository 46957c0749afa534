/*
 * Renders soul smoke on the client: short-lived puffs drawn as small clusters of shaded cubes,
 * plus two public helpers that draw a camera-facing ribbon along a trail and an aura of rising
 * wisps. addPuff appends to a static queue tied to one ClientLevel, and onRenderLevel, at the
 * after-particles stage, drops expired or stale puffs and redraws the rest each frame from their
 * birth data, so motion is a closed-form function of age rather than stepped state. ribbon and
 * aura write into a VertexConsumer and matrices the caller supplies. All geometry ends in
 * four-vertex quads at full light, and static scratch arrays are shared by every call.
 */
package com.calnotia.aylelrpgspells.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renderer customizado da fumaça de alma: baforadas de cubos que vivem no
 * cliente, a fita suavizada do rastro e a aura de fiapos em volta de um ponto.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "aylelrpgspells", value = Dist.CLIENT)
public final class SoulSmokeRenderer {

    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("aylelrpgspells",
            "textures/entity/soul_smoke.png");
    /**
     * Used twice in onRenderLevel: once to obtain the vertex consumer and once for the m_109912_
     * call after all puffs are written.
     */
    public static final RenderType RENDER_TYPE = RenderType.m_234338_(TEXTURE);

    // Paleta: núcleo ciano claro que esfria para a cor da fumaça.
    private static final float CORE_R = 120f / 255f, CORE_G = 228f / 255f, CORE_B = 245f / 255f;
    /**
     * Colours are blended from CORE to SMOKE by lerp on a 0..1 progress value (puff life, ribbon
     * position or wisp phase), so at 0 a vertex is fully core-coloured and at 1 fully
     * smoke-coloured.
     */
    private static final float SMOKE_R = 150f / 255f, SMOKE_G = 186f / 255f, SMOKE_B = 204f / 255f;

    // Meia largura da fita na ponta (W0) e no fim do rastro (W1).
    private static final float TRAIL_W0 = 0.09f;
    /**
     * Widths are interpolated with u^0.8 in ribbonEdge, so the ribbon widens quickly near the
     * head: halfway along it is already about 0.09 + 0.25 * 0.57 ≈ 0.23 before the layer and
     * caller multipliers.
     */
    private static final float TRAIL_W1 = 0.34f;
    // Pontos Catmull-Rom gerados por segmento de controle.
    private static final int TRAIL_SUBDIVISIONS = 3;
    // Camadas da fita: { multiplicador de largura, multiplicador de alpha, fração do comprimento }.
    // A última é o núcleo.
    private static final float[][] TRAIL_LAYERS = {
            { 1.7f, 0.16f, 1.00f },
            { 1.0f, 0.38f, 1.00f },
            { 0.38f, 0.95f, 0.45f },
    };

    /**
     * Hard cap on queued puffs; addPuff drops the oldest entry once this is reached.
     */
    private static final int MAX_PUFFS = 600;
    /**
     * Lifetime in ticks is PUFF_LIFE plus 0..PUFF_LIFE_SPREAD-1 chosen from the puff's seed,
     * giving 18 to 25 ticks, or 26 to 33 for slow puffs.
     */
    private static final int PUFF_LIFE = 18, PUFF_LIFE_SPREAD = 8;
    private static final int PUFF_SLOW_EXTRA_LIFE = 8;
    /**
     * Half-size grows from START to END with the ease-out curve in drawPuff and is then multiplied
     * by the puff's scale.
     */
    private static final float PUFF_SIZE_START = 0.10f, PUFF_SIZE_END = 0.42f;
    private static final float PUFF_ALPHA = 0.50f;
    /**
     * Each puff is drawn as this many cubes, each offset, sized and spun from its own hash of the
     * puff seed.
     */
    private static final int PUFF_CUBES = 4;
    private static final int AURA_WISPS = 5;
    /**
     * Peak wisp alpha, reached halfway through each wisp's cycle.
     */
    private static final float AURA_ALPHA = 0.42f;

    // Iluminação plena (LightTexture.FULL_BRIGHT).
    private static final int FULL_LIGHT = 15728880;

    /** Uma baforada: posição e velocidade de nascimento, tick de nascimento e vida em ticks. */
    private static final class Puff {
        /**
         * Birth position and velocity never change; drawPuff derives the current position from
         * them and the age.
         */
        final double x, y, z, vx, vy, vz;
        final long born;
        final int life, seed;
        final float scale;

        Puff(double x, double y, double z, double vx, double vy, double vz,
             long born, int life, int seed, float scale) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.vx = vx;
            this.vy = vy;
            this.vz = vz;
            this.born = born;
            this.life = life;
            this.seed = seed;
            this.scale = scale;
        }
    }

    /**
     * Puffs are appended in birth order, so the oldest is always at the front; expiry and the size
     * cap both remove from there.
     */
    private static final ArrayDeque<Puff> PUFFS = new ArrayDeque<>();
    /**
     * The level the queued puffs belong to; compared by reference so any change of ClientLevel
     * discards the queue.
     */
    private static ClientLevel puffLevel;

    // Buffers reaproveitados entre frames; crescem sob demanda.
    private static double[] smooth = new double[64 * 3];
    /**
     * Holds at most maxPoints control points for ribbon; reallocated larger when a caller asks for
     * more and never shrunk.
     */
    private static double[] ctrl = new double[16 * 3];

    // Bordas da fita: [x0, y0, z0, x1, y1, z1, r, g, b, a].
    private static final float[] EDGE_A = new float[10];
    /**
     * Scratch output for ribbonEdge, overwritten on every quad, so the returned arrays are only
     * valid until the next emitRibbonQuad call.
     */
    private static final float[] EDGE_B = new float[10];

    private SoulSmokeRenderer() {
    }

    /**
     * Solta uma baforada no cliente. Baforadas lentas vivem alguns ticks a mais.
     */
    public static void addPuff(ClientLevel level,
                               double x, double y, double z,
                               double vx, double vy, double vz,
                               float scale, boolean slow) {
        // Troca de mundo descarta as baforadas antigas.
        if (level != puffLevel) {
            // Clearing before switching keeps puffs from one level from ever being drawn in
            // another.
            PUFFS.clear();
            puffLevel = level;
        }
        // Teto de baforadas: descarta a mais antiga.
        if (PUFFS.size() >= MAX_PUFFS) PUFFS.pollFirst();
        int seed = level.f_46441_.m_188502_();
        // Worked example: a seed of 42 gives 42 >> 3 = 5, floorMod(5, 8) = 5, so life is 23 ticks,
        // or 31 if slow. floorMod keeps negative seeds in 0..7.
        int life = PUFF_LIFE + Math.floorMod(seed >> 3, PUFF_LIFE_SPREAD)
                + (slow ? PUFF_SLOW_EXTRA_LIFE : 0);
        PUFFS.addLast(new Puff(x, y, z, vx, vy, vz,
                level.m_46467_(), life, seed, scale));
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Only one stage is handled; returning early on every other stage keeps the puffs from
        // being drawn several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (PUFFS.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        // A null or different current level means the queue is stale, so it is emptied without
        // drawing.
        if (mc.f_91073_ == null || mc.f_91073_ != puffLevel) {
            PUFFS.clear();
            return;
        }
        long now = mc.f_91073_.m_46467_();
        float pt = event.getPartialTick();

        // Remove do início da fila as baforadas que já expiraram.
        while (!PUFFS.isEmpty() && (now - PUFFS.peekFirst().born) > PUFFS.peekFirst().life) {
            // Only the front is trimmed; because lives differ, an expired puff can remain behind a
            // younger one, which the age check in the draw loop then skips.
            PUFFS.pollFirst();
        }
        if (PUFFS.isEmpty()) return;

        // Puff positions are made relative to this vector in drawPuff before being written through
        // the pose matrix.
        Vec3 cam = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer vc = buffers.m_6299_(RENDER_TYPE);
        Matrix4f m = event.getPoseStack().m_85850_().m_252922_();
        Matrix3f n = event.getPoseStack().m_85850_().m_252943_();

        for (Puff p : PUFFS) {
            // Age includes the partial tick so motion and fading are smooth between ticks; e.g. 5
            // ticks elapsed at partial 0.5 gives 5.5.
            float age = (now - p.born) + pt;
            // Skips puffs with negative age and expired puffs still queued behind a younger one.
            if (age < 0f || age >= p.life) continue;
            drawPuff(vc, m, n, p, age, cam);
        }

        buffers.m_109912_(RENDER_TYPE);
    }

    private static void drawPuff(VertexConsumer vc, Matrix4f m, Matrix3f n,
                                 Puff p, float age, Vec3 cam) {
        // Normalised progress u runs from 0 at birth to just under 1 at death and drives growth,
        // fade and colour.
        float u = age / p.life;
        // Crescimento com ease-out.
        float grow = 1f - (1f - u) * (1f - u);
        // Velocidade amortecida em 0.9 por tick, mais uma subida lenta.
        double sag = (1.0 - Math.pow(0.90, age)) * 10.0;
        // sag is the geometric sum 1 + 0.9 + 0.9^2 ..., i.e. total distance travelled per unit of
        // initial velocity; at age 10 it is about 6.51 and it never exceeds 10. lift is almost
        // zero early (exactly 0 at age 1) and about 0.052 at age 10, then rises linearly.
        double lift = 0.015 * age - 0.15 * (1.0 - Math.pow(0.90, age));

        // Coordinates are relative to the camera position, matching the matrix taken from the
        // event's pose stack.
        double rx = p.x + p.vx * sag - cam.f_82479_;
        double ry = p.y + p.vy * sag + lift - cam.f_82480_;
        double rz = p.z + p.vz * sag - cam.f_82481_;

        // Example: at u = 0.5, grow is 0.75 and half is (0.10 + 0.32 * 0.75) * scale = 0.34 *
        // scale.
        float half = (PUFF_SIZE_START + (PUFF_SIZE_END - PUFF_SIZE_START) * grow) * p.scale;
        // Entra rápido e some aos poucos.
        float fade = PUFF_ALPHA * Math.min(1f, u / 0.12f) * (float) Math.pow(1f - u, 1.3);

        // Esfria do ciano do núcleo para a cor da fumaça.
        float cr = lerp(u, CORE_R, SMOKE_R);
        float cg = lerp(u, CORE_G, SMOKE_G);
        float cb = lerp(u, CORE_B, SMOKE_B);

        // Cube scatter radius widens with growth, from 0.07 * scale at birth to 0.21 * scale at
        // the end.
        float spread = (1f + 2f * grow) * 0.07f * p.scale;

        for (int i = 0; i < PUFF_CUBES; i++) {
            // A per-cube hash base; combined with different salts in rnd it gives independent but
            // frame-stable offsets, size and spin, so cubes do not jitter between frames.
            int h = p.seed * 31 + i * 977;
            // Spin rate in radians per tick lies in [-0.105, 0.105]; yaw advances by spin * age
            // and tilt by half that.
            float spin = rnd(h, 5) * 0.105f;

            cube(vc, m, n,
                    (float) (rx + rnd(h, 1) * spread),
                    (float) (ry + rnd(h, 2) * spread),
                    (float) (rz + rnd(h, 3) * spread),
                    half * (0.95f + 0.2f * rnd(h, 4)) * 0.5f,
                    rnd(h, 6) * (float) Math.PI + spin * age,
                    spin * age * 0.5f,
                    cr, cg, cb, fade);
        }
    }

    // =============================================================
    // RIBBON
    // =============================================================

    /**
     * Desenha a fita do rastro: os pontos são suavizados por Catmull-Rom e cada
     * camada de {@link #TRAIL_LAYERS} vira uma tira de quads voltada para a câmera.
     *
     * @param head      a ponta atual
     * @param trail     pontos passados, três coordenadas por ponto
     * @param trailSize número de pontos em {@code trail}
     * @param maxPoints limite de pontos usados
     */
    public static void ribbon(VertexConsumer vc, Matrix4f m, Matrix3f n,
                              Vec3 head, double[] trail, int trailSize, int maxPoints,
                              Vec3 origin, Vec3 cam, float width, float alphaMul, float age) {
        // A trail with fewer than two points cannot form a segment, so nothing is drawn.
        if (trail == null || trailSize < 2) return;

        // Sized for maxPoints + 1 points, covering the head plus the at most maxPoints - 1 trail
        // points read below.
        if (ctrl.length < (maxPoints + 1) * 3) ctrl = new double[(maxPoints + 1) * 3];

        // A ponta atual substitui o primeiro ponto do rastro.
        int count = 0;
        count = addPoint(ctrl, count, head.f_82479_, head.f_82480_, head.f_82481_);
        // Starts at index 1 because the head stands in for trail point 0; points closer than 0.02
        // to the previous one are dropped by addPoint.
        for (int i = 1; i < Math.min(trailSize, maxPoints); i++) {
            count = addPoint(ctrl, count,
                    trail[i * 3], trail[i * 3 + 1], trail[i * 3 + 2]);
        }
        // If every point collapsed onto the head there is no segment left to draw.
        if (count < 2) return;

        // Example: 4 control points produce (4 - 1) * 3 + 1 = 10 smoothed points.
        int pts = smoothCurve(ctrl, count);

        for (float[] layer : TRAIL_LAYERS) {
            float widthScale = layer[0];
            float alphaScale = layer[1];
            float lengthScale = layer[2];

            // Number of quads for this layer; with 10 smoothed points the full layers get 9 quads
            // and the core round(9 * 0.45) = 4. The minimum of 1 keeps short ribbons visible.
            int last = Math.max(1, Math.round((pts - 1) * lengthScale));

            // Each quad spans points i and i + 1, and last never exceeds pts - 1, so index i + 1
            // stays in range.
            for (int i = 0; i < last; i++) {
                boolean core = (layer == TRAIL_LAYERS[TRAIL_LAYERS.length - 1]);
                emitRibbonQuad(vc, m, n, i, pts, last,
                        widthScale,
                        alphaScale * alphaMul,
                        core, origin, cam, width, age);
            }
        }
    }

    /** Fiapos de fumaça girando e subindo em volta de {@code center}. */
    public static void aura(VertexConsumer vc, Matrix4f m, Matrix3f n, Vec3 center, float age, int slot) {
        for (int k = 0; k < AURA_WISPS; k++) {
            // Each wisp has its own cycle length (34, 39, 44, 49, 54), so the wisps drift out of
            // step; slot shifts both phase and angle so several auras differ.
            int cycle = 34 + k * 5;
            // ph is the wisp's 0..1 progress through its cycle; it drives radius, height, size,
            // colour and alpha together.
            float ph = (age + k * 13 + slot * 7) % cycle / cycle;
            // Fiapos distribuídos a cada 2π/5.
            double ang = age * 0.045 + k * 1.2566370614359172 + slot;
            // The orbit radius widens from 0.16 to 0.28 as the wisp rises from 0.08 below centre
            // to 0.24 above it.
            double rad = 0.16 + 0.12 * ph;
            float x = (float) (center.f_82479_ + Math.cos(ang) * rad);
            float y = (float) (center.f_82480_ - 0.08 + ph * 0.32 + 0.05 * Math.sin(age * 0.07 + k));
            float z = (float) (center.f_82481_ + Math.sin(ang) * rad);
            // sin(ph * π) is zero at both ends of the cycle, so a wisp fades in and out instead of
            // popping when ph wraps from 1 to 0; peak alpha is AURA_ALPHA at ph = 0.5.
            float alpha = AURA_ALPHA * (float) Math.pow(Math.sin(ph * Math.PI), 1.2);
            cube(vc, m, n, x, y, z, (0.09f + 0.16f * ph) * 0.5f, (float) (ang * 0.7 + k * 0.54), 0f,
                    lerp(ph, CORE_R, SMOKE_R), lerp(ph, CORE_G, SMOKE_G), lerp(ph, CORE_B, SMOKE_B),
                    alpha);
        }
    }

    // =============================================================
    // CURVA
    // =============================================================

    /** Acrescenta um ponto de controle, ignorando os que estão a menos de 0.02 do anterior. */
    private static int addPoint(double[] ctrl, int count, double x, double y, double z) {
        if (count > 0) {
            int p = (count - 1) * 3;
            double dx = x - ctrl[p];
            double dy = y - ctrl[p + 1];
            double dz = z - ctrl[p + 2];
            // Compares squared distance against 0.02 squared to avoid a square root.
            if (dx * dx + dy * dy + dz * dz < 0.0004) return count;
        }
        ctrl[count * 3] = x;
        ctrl[count * 3 + 1] = y;
        ctrl[count * 3 + 2] = z;
        return count + 1;
    }

    /**
     * Interpolação Catmull-Rom dos pontos de controle para {@link #smooth}, com as
     * pontas repetidas nas extremidades. Devolve o número de pontos gerados.
     */
    private static int smoothCurve(double[] ctrl, int count) {
        // Each of the count - 1 segments yields TRAIL_SUBDIVISIONS points, plus one closing point,
        // three doubles each.
        int needed = ((count - 1) * TRAIL_SUBDIVISIONS + 1) * 3;
        if (smooth.length < needed) smooth = new double[needed];
        int out = 0;
        for (int i = 0; i < count - 1; i++) {
            int i0 = Math.max(0, i - 1);
            int i1 = i;
            int i2 = i + 1;
            // At the ends the missing neighbours are clamped to the end points themselves, so the
            // first and last segments still have four control points.
            int i3 = Math.min(count - 1, i + 2);
            for (int k = 0; k < TRAIL_SUBDIVISIONS; k++) {
                // t takes 0, 1/3 and 2/3; t = 1 is omitted because it equals t = 0 of the next
                // segment.
                double t = k / (double) TRAIL_SUBDIVISIONS;
                double t2 = t * t;
                double t3 = t2 * t;
                for (int a = 0; a < 3; a++) {
                    double p0 = ctrl[i0 * 3 + a];
                    double p1 = ctrl[i1 * 3 + a];
                    double p2 = ctrl[i2 * 3 + a];
                    double p3 = ctrl[i3 * 3 + a];
                    // Uniform Catmull-Rom form; at t = 0 it reduces to p1, so every control point
                    // except the last appears exactly in the output.
                    smooth[out * 3 + a] = 0.5 * (2.0 * p1 + (p2 - p0) * t
                            + (2.0 * p0 - 5.0 * p1 + 4.0 * p2 - p3) * t2
                            + (3.0 * p1 - p0 - 3.0 * p2 + p3) * t3);
                }
                out++;
            }
        }
        // O último ponto de controle fecha a curva.
        System.arraycopy(ctrl, (count - 1) * 3, smooth, out * 3, 3);
        // Returns the count including the copied final control point, so the curve ends exactly on
        // the last trail point.
        return out + 1;
    }

    private static void emitRibbonQuad(VertexConsumer vc, Matrix4f m, Matrix3f n, int i, int pts, int last,
                                       float widthMul, float alpha, boolean core, Vec3 origin, Vec3 cam,
                                       float width, float age) {
        // Both edges come from shared scratch arrays, so a and b must be read before the next quad
        // recomputes them.
        float[] a = ribbonEdge(EDGE_A, i, pts, last, widthMul, alpha, core, origin, cam, width, age);
        float[] b = ribbonEdge(EDGE_B, i + 1, pts, last, widthMul, alpha, core, origin, cam, width, age);
        // Vertices go around the quad: near edge first side, far edge first side, far edge second
        // side, near edge second side; texture u runs along the ribbon and v across it.
        vertex(vc, m, n, a[0], a[1], a[2], 0f, 0f, a[6], a[7], a[8], a[9]);
        vertex(vc, m, n, b[0], b[1], b[2], 1f, 0f, b[6], b[7], b[8], b[9]);
        vertex(vc, m, n, b[3], b[4], b[5], 1f, 1f, b[6], b[7], b[8], b[9]);
        vertex(vc, m, n, a[3], a[4], a[5], 0f, 1f, a[6], a[7], a[8], a[9]);
    }

    /**
     * Calcula as duas bordas da fita no ponto {@code i}: o eixo lateral é o produto
     * vetorial da tangente com a direção da câmera, com uma onda ao longo da fita.
     */
    private static float[] ribbonEdge(float[] out, int i, int pts, int last, float widthMul, float alpha,
                                      boolean core, Vec3 origin, Vec3 cam, float width, float age) {
        int prev = Math.max(0, i - 1);
        // Neighbours are clamped at the ends, so the tangent there is a one-sided difference.
        int next = Math.min(pts - 1, i + 1);
        double px = smooth[i * 3];
        double py = smooth[i * 3 + 1];
        double pz = smooth[i * 3 + 2];
        double tx = smooth[next * 3] - smooth[prev * 3];
        double ty = smooth[next * 3 + 1] - smooth[prev * 3 + 1];
        double tz = smooth[next * 3 + 2] - smooth[prev * 3 + 2];
        double vx = cam.f_82479_ - px;
        double vy = cam.f_82480_ - py;
        double vz = cam.f_82481_ - pz;
        double sx = ty * vz - tz * vy;
        double sy = tz * vx - tx * vz;
        double sz = tx * vy - ty * vx;
        double len = Math.sqrt(sx * sx + sy * sy + sz * sz);
        // When the tangent is zero or points straight at the camera the cross product vanishes, so
        // a fixed x axis is used instead of dividing by almost zero.
        if (len < 1e-6) {
            sx = 1.0;
            sy = 0.0;
            sz = 0.0;
        } else {
            sx /= len;
            sy /= len;
            sz /= len;
        }
        // pts is at least 4 once count is at least 2, so the division is never by zero.
        float u = (float) i / (pts - 1);
        // Example: at the head (u = 0) with widthMul 1 and width 1 the half-width is 0.09; at the
        // tail it is 0.34.
        double w = (TRAIL_W0 + (TRAIL_W1 - TRAIL_W0) * Math.pow(u, 0.8)) * widthMul * width;
        // The sideways wave is scaled by u, so it is zero at the head and largest toward the tail,
        // and moves along the ribbon as age grows.
        double wave = Math.sin(u * 7.0 - age * 0.55) * 0.07 * u * width;
        double cxw = px + sx * wave - origin.f_82479_;
        // Adds a rise of 0.12 * u^2, lifting the tail up to 0.12 above the smoothed path; all
        // positions are made relative to origin.
        double cyw = py + sy * wave + 0.12 * u * u - origin.f_82480_;
        double czw = pz + sz * wave - origin.f_82481_;
        // O núcleo some ao longo do próprio comprimento, não do rastro inteiro.
        float uLayer = core ? Math.min(1f, (float) i / Math.max(1, last)) : u;
        // Example for the core with last = 4: at i = 2, uLayer is 0.5 and fade is 0.5^1.2 ≈ 0.44;
        // it reaches zero at its own end rather than the trail's.
        float fade = core ? (float) Math.pow(1f - uLayer, 1.2) : (float) Math.pow(1f - u, 1.5);
        float r = lerp(u, CORE_R, SMOKE_R);
        float g = lerp(u, CORE_G, SMOKE_G);
        float b = lerp(u, CORE_B, SMOKE_B);
        if (core) {
            // The core is brightened by 20 %, clamped at 1 per channel.
            r = Math.min(1f, r * 1.2f);
            g = Math.min(1f, g * 1.2f);
            b = Math.min(1f, b * 1.2f);
        }
        out[0] = (float) (cxw + sx * w);
        out[1] = (float) (cyw + sy * w);
        out[2] = (float) (czw + sz * w);
        out[3] = (float) (cxw - sx * w);
        out[4] = (float) (cyw - sy * w);
        out[5] = (float) (czw - sz * w);
        out[6] = r;
        out[7] = g;
        out[8] = b;
        out[9] = alpha * fade;
        return out;
    }

    // =============================================================
    // CUBOS
    // =============================================================

    /** Cubo de meia aresta {@code h}, girado por {@code yaw} e inclinado por {@code tilt}, com faces sombreadas. */
    private static void cube(VertexConsumer vc, Matrix4f m, Matrix3f n, float x, float y, float z, float h,
                             float yaw, float tilt, float r, float g, float b, float alpha) {
        // Nearly invisible or degenerate cubes are skipped so no vertices are emitted for them.
        if (alpha <= 0.004f || h <= 0f) return;
        float cy = (float) Math.cos(yaw);
        float sy = (float) Math.sin(yaw);
        float ct = (float) Math.cos(tilt);
        float st = (float) Math.sin(tilt);
        // Eixos locais: direita, cima e frente, já escalados por h.
        float rx = cy * h;
        float ry = 0f;
        float rz = sy * h;
        // The forward axis before tilt is the horizontal direction perpendicular to the yawed
        // right axis; tilt then rotates up and forward about the right axis, leaving right
        // horizontal.
        float fx0 = -sy;
        float fz0 = cy;
        float ux = fx0 * st * h;
        float uy = ct * h;
        float uz = fz0 * st * h;
        float fx = fx0 * ct * h;
        float fy = -st * h;
        float fz = fz0 * ct * h;
        // Per-face shade factors fake lighting: top 1.0, bottom 0.7, front and back 0.82, sides
        // 0.9. Each face passes its two in-plane axes so corners lie at the face centre plus or
        // minus each axis.
        face(vc, m, n, x, y, z, ux, uy, uz, rx, ry, rz, fx, fy, fz, r, g, b, alpha, 1.0f);
        face(vc, m, n, x, y, z, -ux, -uy, -uz, rx, ry, rz, -fx, -fy, -fz, r, g, b, alpha, 0.7f);
        face(vc, m, n, x, y, z, fx, fy, fz, rx, ry, rz, -ux, -uy, -uz, r, g, b, alpha, 0.82f);
        face(vc, m, n, x, y, z, -fx, -fy, -fz, -rx, -ry, -rz, -ux, -uy, -uz, r, g, b, alpha, 0.82f);
        face(vc, m, n, x, y, z, rx, ry, rz, -fx, -fy, -fz, -ux, -uy, -uz, r, g, b, alpha, 0.9f);
        face(vc, m, n, x, y, z, -rx, -ry, -rz, fx, fy, fz, -ux, -uy, -uz, r, g, b, alpha, 0.9f);
    }

    /** Face do cubo centrada em (x, y, z) + (nx, ny, nz), com lados ao longo de a e b. */
    private static void face(VertexConsumer vc, Matrix4f m, Matrix3f n, float x, float y, float z,
                             float nx, float ny, float nz, float ax, float ay, float az,
                             float bx, float by, float bz, float r, float g, float b,
                             float alpha, float shade) {
        // The normal vector is already scaled by h, so the face centre sits h from the cube centre
        // and the faces meet at the cube's edges.
        float cx = x + nx;
        float cy = y + ny;
        float cz = z + nz;
        float sr = r * shade;
        float sg = g * shade;
        float sb = b * shade;
        vertex(vc, m, n, cx - ax - bx, cy - ay - by, cz - az - bz, 0f, 0f, sr, sg, sb, alpha);
        vertex(vc, m, n, cx + ax - bx, cy + ay - by, cz + az - bz, 1f, 0f, sr, sg, sb, alpha);
        vertex(vc, m, n, cx + ax + bx, cy + ay + by, cz + az + bz, 1f, 1f, sr, sg, sb, alpha);
        vertex(vc, m, n, cx - ax + bx, cy - ay + by, cz - az + bz, 0f, 1f, sr, sg, sb, alpha);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Matrix3f n,
                               float x, float y, float z, float lu, float lv,
                               float r, float g, float b, float a) {
        // Every vertex gets the same overlay constant, FULL_LIGHT and the fixed normal (0, 1, 0);
        // differences between faces come only from the shade factor multiplied into the colour.
        vc.m_252986_(m, x, y, z)
          .m_85950_(r, g, b, a)
          .m_7421_(lu, lv)
          .m_86008_(OverlayTexture.f_118083_)
          .m_85969_(FULL_LIGHT)
          .m_252939_(n, 0f, 1f, 0f)
          .m_5752_();
    }

    private static float lerp(float t, float a, float b) {
        // t is clamped to [0, 1], so a progress of 1.5 returns b and a negative one returns a.
        float c = Math.max(0f, Math.min(1f, t));
        return a + (b - a) * c;
    }

    /** Hash determinístico de (seed, salt) em [-1, 1]. */
    private static float rnd(int seed, int salt) {
        // Int multiplication wraps on overflow; the xor-shift and multiply steps spread the bits
        // so nearby seeds give unrelated values, and the same pair always gives the same result.
        int h = seed ^ (salt * 0x9E3779B9);
        h ^= h >>> 16;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        // Maps the low 16 bits onto [-1, 1]: 0 gives -1 and 65535 gives 1.
        return ((h & 0xFFFF) / 32767.5f) - 1f;
    }
}
