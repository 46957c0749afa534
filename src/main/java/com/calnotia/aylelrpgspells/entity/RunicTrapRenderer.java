/*
 * Draws a runic trap entity each frame as one of two effects, chosen by its synced mode: a ground
 * seal made of two textured flat squares, or three helical chains of small box links wrapped
 * around a bound living target. Both paths build their geometry by hand through shared helpers.
 * These work downward from the whole effect to chain, link, bar, face and single vertex, each
 * level placing its vectors in the pose the caller set up. Animation depends only on the entity's
 * age plus the partial tick, so nothing is stored between frames.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.spell.builtin.RunicTrapSpellDefinition;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders the Runic Trap in one of its two modes:
 *
 * <ul>
 *   <li><b>Arming seal</b> (mode 0) — two counter-spinning flat seal discs on
 *       the ground that draw themselves in over the arming delay (scale and
 *       brightness ease in) and then pulse.</li>
 *   <li><b>Bound chains</b> (mode 1) — three glowing chain coils grow around
 *       the bound target, close in, and shatter outward as the bind runs
 *       out.</li>
 * </ul>
 *
 * All geometry is built in code from two textures. Pure client visuals.
 */
@OnlyIn(Dist.CLIENT)
public class RunicTrapRenderer extends EntityRenderer<RunicTrapEntity>
{
    private static final ResourceLocation SEAL_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "aylelrpgspells", "textures/entity/runic_seal.png");
    private static final ResourceLocation CHAIN_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "aylelrpgspells", "textures/entity/runic_chain.png");

    /**
     * renderLinks spaces chains with a fixed one-third-turn constant, not a value derived from
     * this count.
     */
    private static final int CHAINS = 3;
    /**
     * Full turns each chain makes from bottom to top. chain() bakes 2*PI times this value into the
     * constant 7.225663, so the two must change together.
     */
    private static final float CHAIN_TURNS = 1.15f;
    /** Ticks a chain takes to grow out of the trap and around the target. */
    private static final float CHAIN_GROW_TICKS = 7.0f;
    /** Surface distance between links — kept tight so each chain is a dense coil, not beads. */
    private static final float LINK_STEP = 0.19f;
    /**
     * Length runs along the chain, width across it, and thickness is the wire's cross-section.
     * LINK_WIDTH also pads the wrap radius in renderLinks.
     */
    private static final float LINK_LENGTH = 0.24f;
    private static final float LINK_WIDTH = 0.13f;
    private static final float LINK_THICKNESS = 0.04f;
    /** Ticks chains take to dissolve around the victim at the end of the bind. */
    private static final int FADE_TICKS = 8;

    public RunicTrapRenderer(EntityRendererProvider.Context context)
    {
        super(context);
        f_114477_ = 0.0f;
    }

    /**
     * Age is fractional ticks so motion stays smooth between game ticks. Mode 1 selects the
     * chains, and any other mode value falls through to the seal.
     */
    @Override
    public void m_7392_(RunicTrapEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffers, int packedLight)
    {
        float age = entity.f_19797_ + partialTick;
        if (entity.getMode() == 1) renderLinks(entity, age, partialTick, poseStack, buffers);
        else renderSeal(age, poseStack, buffers);
        // Both render paths pop every push they make, so the inherited call receives the pose
        // stack exactly as it arrived.
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    /** The arming seal: two counter-spinning halves on the ground, draw-in reveal. */
    private static void renderSeal(float age, PoseStack poseStack, MultiBufferSource buffers)
    {
        RunicTrapSpellDefinition spell = RunicTrapSpellDefinition.INSTANCE;
        // The seal is sized from the spell's shared trigger radius, padded by 0.15 blocks so it
        // reaches slightly past that radius.
        float radius = (float) spell.getTriggerRadius() + 0.15f;
        // Draw-in over the arming delay: ease-out reveal, like a rune being carved.
        float armDuration = Math.max(1, spell.getArmDelayTicks());
        // Clamping the delay to at least one tick keeps the division defined if the spell reports
        // zero. draw reaches 1 once age passes the delay and stays there.
        float draw = Math.min(1.0f, age / armDuration);
        // Quadratic ease-out: draw 0.5 gives ease 0.75, so most of the reveal happens early and
        // slows as it finishes.
        float ease = 1.0f - (1.0f - draw) * (1.0f - draw);
        // Breathing pulse.
        float breathe = 0.82f + 0.18f * (float) Math.sin(age * 0.15f);
        // breathe swings between 0.64 and 1.0. At age 0, alpha is 0.35 times that, rising to the
        // full pulse once armed.
        float alpha = (0.35f + 0.65f * ease) * breathe;
        // At ease 0.75 the seal is 0.8375 of its padded radius; at ease 0 it is 0.35.
        float size = radius * (0.35f + 0.65f * ease);

        // Both discs go into this one consumer, so they share a single render type built from the
        // seal texture.
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_234338_(SEAL_TEXTURE));
        poseStack.m_85836_();
        // A hair above the ground so it never z-fights the floor block.
        poseStack.m_252880_(0.0f, 0.02f, 0.0f);

        // Two concentric discs counter-rotating — drawn layers, not one flat slap.
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(age * 1.2f));
        // The outer disc uses the left half of the texture (u 0 to 0.5) and spins faster than the
        // inner one, in the opposite direction.
        flatQuad(consumer, poseStack, size, 0.0f, 0.5f, alpha);
        poseStack.m_85849_();

        poseStack.m_85836_();
        // Lifting the inner disc another 0.01 keeps its overlapping quad from fighting the outer
        // disc for depth.
        poseStack.m_252880_(0.0f, 0.01f, 0.0f);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-age * 0.8f));
        // The inner disc takes the right half of the texture at 82% of the outer size.
        flatQuad(consumer, poseStack, size * 0.82f, 0.5f, 1.0f, alpha);
        poseStack.m_85849_();

        // This pop matches the first push, restoring the stack for the caller.
        poseStack.m_85849_();
    }

    /**
     * Emits one square in the local XZ plane spanning -half to half on both axes, so its side is
     * 2*half. It faces straight up, with v running 0 to 1 along +Z and u taken from the given
     * range.
     */
    private static void flatQuad(VertexConsumer consumer, PoseStack poseStack, float half,
                                 float u0, float u1, float alpha)
    {
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        vertex(consumer, pose, normal, -half, 0.0f, -half, u0, 0.0f, alpha, 0.0f, 1.0f, 0.0f);
        vertex(consumer, pose, normal, -half, 0.0f, half, u0, 1.0f, alpha, 0.0f, 1.0f, 0.0f);
        vertex(consumer, pose, normal, half, 0.0f, half, u1, 1.0f, alpha, 0.0f, 1.0f, 0.0f);
        vertex(consumer, pose, normal, half, 0.0f, -half, u1, 0.0f, alpha, 0.0f, 1.0f, 0.0f);
    }

    /**
     * The bind geometry around the victim. Three chains grow out of the trap and
     * coil CHAIN_TURNS times up the target's body, follow the target as it moves,
     * close in to just outside its silhouette, and shatter into flying links as
     * the bind runs out.
     */
    private static void renderLinks(RunicTrapEntity entity, float age, float partialTick,
                                    PoseStack poseStack, MultiBufferSource buffers)
    {
        // The target is looked up by entity id every frame. If it is absent on this client or is
        // not a LivingEntity, nothing is drawn for this trap.
        Entity found = entity.m_9236_().m_6815_(entity.getBoundTargetId());
        if (!(found instanceof LivingEntity target)) return;

        // Everything fades over the last few ticks of the bind.
        float duration = Math.max(1, entity.getBindDuration());
        // fade counts down over the last FADE_TICKS of the bind. With duration 100 and age 96 it
        // is 0.5, so shatter is 0.5 and alpha is 0.92*(1-0.425), about 0.53.
        float fade = Math.min(1.0f, Math.max(0.0f, (duration - age) / (float) FADE_TICKS));
        if (fade <= 0.0f) return; // already gone — skip the draw calls entirely
        float shatter = 1.0f - fade; // debris progress at expiry

        // Chains grow out of the trap, then close in shortly after.
        float grow = Math.min(1.0f, age / CHAIN_GROW_TICKS);
        // Same quadratic ease-out as the seal; chains are fully grown at age 7.
        grow = 1.0f - (1.0f - grow) * (1.0f - grow);
        // Tightening starts at 60% of the grow time (age 4.2) and finishes 6 ticks later, so the
        // wrap begins closing before the chains finish growing.
        float tighten = Math.min(1.0f, Math.max(0.0f, (age - CHAIN_GROW_TICKS * 0.6f) / 6.0f));
        tighten = 1.0f - (1.0f - tighten) * (1.0f - tighten);
        // Wide wrap that closes down to just outside the silhouette.
        float halfWidth = target.m_20205_() * 0.5f;
        // For a target 0.6 wide, the radius starts near 0.3 + 0.13 + 0.52 = 0.95 and settles at
        // 0.43, with a steady ±0.02 wobble on top.
        float radius = halfWidth + LINK_WIDTH + 0.52f * (1.0f - tighten) + 0.02f * (float) Math.sin(age * 1.1f);
        // Coils cover the lower 85% of the target's height.
        float height = target.m_20206_() * 0.85f;
        float alpha = 0.92f * (1.0f - shatter * 0.85f);

        // The pose stack origin is at the trap, so both positions use the same partial tick. The
        // translation below must be the target's offset from the trap at this exact frame.
        Vec3 targetPos = target.m_20318_(partialTick);
        Vec3 selfPos = entity.m_20318_(partialTick);

        VertexConsumer consumer = buffers.m_6299_(RenderType.m_234338_(CHAIN_TEXTURE));
        poseStack.m_85836_();
        // Move the origin to the target's feet.
        poseStack.m_85837_(targetPos.f_82479_ - selfPos.f_82479_, targetPos.f_82480_ - selfPos.f_82480_,
                targetPos.f_82481_ - selfPos.f_82481_);

        // The matrices are captured once after the translate and shared by every link. chain() and
        // its helpers therefore work in target-feet coordinates and never touch the stack.
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        // Deriving the start angle and seeds from the entity id gives each trap its own fixed
        // orientation and debris pattern, the same every frame.
        float phase0 = entity.m_19879_() * 0.73f;
        for (int c = 0; c < CHAINS; c++) {
            // Chains evenly spaced around the target.
            float phase = phase0 + c * 2.0943952f;
            chain(consumer, pose, normal, radius, height, phase, grow, shatter, alpha,
                    c * 31 + entity.m_19879_());
        }
        poseStack.m_85849_();
    }

    /**
     * Lays links along a helix from the target's feet up to height. grow decides how many links
     * exist, shatter blasts them outward, and seed fixes each link's jitter.
     */
    private static void chain(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
                              float radius, float height, float phase, float grow,
                              float shatter, float alpha, int seed)
    {
        // Horizontal length of CHAIN_TURNS turns (2*PI * CHAIN_TURNS) at a slightly narrowed radius.
        float turnLen = 7.225663f * radius * 0.92f;
        // Approximates the helix arc length by unrolling it into a right triangle with the
        // horizontal turn length and the height as legs.
        float total = (float) Math.sqrt(turnLen * turnLen + height * height);
        // Links spawn progressively as the chain grows out of the trap.
        int links = (int) (total * grow / LINK_STEP);
        // Example: radius 0.43 and height 1.53 give turnLen about 2.86 and total about 3.24, so a
        // fully grown chain has 17 links. While growing, links appear from the bottom up.
        for (int k = 0; k < links; k++) {
            // s is this link's fraction of the full chain length, always below 1. It drives the
            // angle, the narrowing and the climb together.
            float s = k * LINK_STEP / total;
            float a = phase + s * CHAIN_TURNS * 6.2831855f;
            // Coil narrows slightly as it climbs.
            float r = radius * (1.0f - 0.15f * s);
            float px = (float) Math.cos(a) * r;
            float pz = (float) Math.sin(a) * r;
            float py = 0.02f + s * height;

            // Along-chain tangent from the local helix derivative.
            float da = 7.225663f / total;
            float tx = -(float) Math.sin(a) * r * da;
            float tz = (float) Math.cos(a) * r * da;
            float ty = height / total;
            float rx = (float) Math.cos(a);
            float rz = (float) Math.sin(a);
            Vector3f t = new Vector3f(tx, ty, tz).normalize();
            Vector3f out = new Vector3f(rx, 0.0f, rz);
            // Even links have their width along the outward radial direction; odd links have it
            // along tangent×outward. This turns alternate links a quarter turn, like an
            // interlocked chain.
            Vector3f side = k % 2 == 0 ? out : new Vector3f(t).cross(out).normalize();

            Vector3f center = new Vector3f(px, py, pz);
            // With shatter 0 the link stays exactly on the helix. Otherwise its vertical offset
            // (0.5 + 1.7*j2)*shatter - 3*shatter² rises briefly and then drops: with j2 = 0 it
            // peaks near shatter 0.08 and ends 2.5 blocks down at shatter 1.
            if (shatter > 0.0f) {
                // Per-link hash — stable across frames, different across links.
                int h = seed * 73856093 ^ k * 19349663;
                float j1 = ((h & 0xFF) / 255.0f - 0.5f);
                float j2 = (((h >> 8) & 0xFF) / 255.0f);
                float j3 = (((h >> 16) & 0xFF) / 255.0f - 0.5f);
                // Radial burst outward, a sag as gravity takes it, tumbling all the
                // while; the fade progresses in lockstep so each link vanishes as it falls.
                center.add(rx * 2.2f * shatter + j1 * shatter,
                        (0.5f + j2 * 1.7f) * shatter - 3.0f * shatter * shatter,
                        rz * 2.2f * shatter + j3 * shatter);
                // The tumble angle reaches 2 to 8 radians at full shatter, turning the side vector
                // about the link's own tangent.
                float spin = (2.0f + j2 * 6.0f) * shatter;
                side = new Vector3f(side).rotateAxis(spin, t.x, t.y, t.z);
            }
            // t is passed unrotated, so a tumbling link still runs along the chain, and link()
            // re-squares the rotated side against it.
            link(consumer, pose, normal, center, t, side, alpha);
        }
    }

    /** One link: a rectangular loop built from four bars. */
    private static void link(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
                             Vector3f center, Vector3f t, Vector3f side, float alpha)
    {
        // Orthonormal frame: along-chain tangent, `side`, and their cross.
        Vector3f sd = new Vector3f(side).sub(new Vector3f(t).mul(side.dot(t))).normalize();
        Vector3f c = new Vector3f(t).cross(sd).normalize();
        // Each bar is a box whose half extents come from these three values.
        float hl = LINK_LENGTH * 0.5f;
        float hw = LINK_WIDTH * 0.5f;
        float th = LINK_THICKNESS * 0.5f;
        // The two long sides sit ±hw across the link, reach hl along the chain, and are th thick
        // in the other two directions.
        bar(consumer, pose, normal, new Vector3f(center).add(new Vector3f(sd).mul(hw)), t, hl, sd, th, c, th, alpha);
        bar(consumer, pose, normal, new Vector3f(center).sub(new Vector3f(sd).mul(hw)), t, hl, sd, th, c, th, alpha);
        // The two short ends sit ±hl along the chain and reach hw across it, so they meet the long
        // sides at the corners.
        bar(consumer, pose, normal, new Vector3f(center).add(new Vector3f(t).mul(hl)), sd, hw, t, th, c, th, alpha);
        bar(consumer, pose, normal, new Vector3f(center).sub(new Vector3f(t).mul(hl)), sd, hw, t, th, c, th, alpha);
    }

    /**
     * Emits a box centred at p with half extents a, b and c along u, v and w. Each direction gets
     * two opposite faces; the second uses the negated normal with one edge negated, so the quad is
     * mirrored rather than repeated.
     */
    private static void bar(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
                            Vector3f p, Vector3f u, float a, Vector3f v, float b,
                            Vector3f w, float c, float alpha)
    {
        Vector3f U = new Vector3f(u).mul(a);
        Vector3f V = new Vector3f(v).mul(b);
        Vector3f W = new Vector3f(w).mul(c);
        face(consumer, pose, normal, p, U, V, W, alpha);
        face(consumer, pose, normal, p, new Vector3f(U).negate(), V, new Vector3f(W).negate(), alpha);
        face(consumer, pose, normal, p, V, W, U, alpha);
        face(consumer, pose, normal, p, new Vector3f(V).negate(), W, new Vector3f(U).negate(), alpha);
        face(consumer, pose, normal, p, W, U, V, alpha);
        face(consumer, pose, normal, p, new Vector3f(W).negate(), U, new Vector3f(V).negate(), alpha);
    }

    /**
     * The quad sits at p pushed by the full offset n and spans ±e1 and ±e2 around that point. n is
     * normalized separately, only for the lighting normal, and every face maps the whole texture.
     */
    private static void face(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
                             Vector3f p, Vector3f e1, Vector3f e2, Vector3f n, float alpha)
    {
        Vector3f nn = new Vector3f(n).normalize();
        Vector3f o = new Vector3f(p).add(n);
        Vector3f q0 = new Vector3f(o).sub(e1).sub(e2);
        Vector3f q1 = new Vector3f(o).add(e1).sub(e2);
        Vector3f q2 = new Vector3f(o).add(e1).add(e2);
        Vector3f q3 = new Vector3f(o).sub(e1).add(e2);
        vertex(consumer, pose, normal, q0.x, q0.y, q0.z, 0.0f, 1.0f, alpha, nn.x, nn.y, nn.z);
        vertex(consumer, pose, normal, q1.x, q1.y, q1.z, 1.0f, 1.0f, alpha, nn.x, nn.y, nn.z);
        vertex(consumer, pose, normal, q2.x, q2.y, q2.z, 1.0f, 0.0f, alpha, nn.x, nn.y, nn.z);
        vertex(consumer, pose, normal, q3.x, q3.y, q3.z, 0.0f, 0.0f, alpha, nn.x, nn.y, nn.z);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
                               float x, float y, float z, float u, float v, float alpha,
                               float nx, float ny, float nz)
    {
        // Every vertex is tinted white with only alpha varying, and gets fixed overlay and light
        // constants. The packedLight argument given to render is never passed this far.
        consumer.m_252986_(pose, x, y, z)
                .m_85950_(1.0f, 1.0f, 1.0f, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normal, nx, ny, nz)
                .m_5752_();
    }

    /**
     * Only the seal texture is reported here; the chain texture is used only through the render
     * type chosen in renderLinks.
     */
    @Override
    public ResourceLocation m_5478_(RunicTrapEntity entity)
    {
        return SEAL_TEXTURE;
    }
}
