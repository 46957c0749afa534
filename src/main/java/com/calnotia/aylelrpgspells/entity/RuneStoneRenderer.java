/*
 * Draws a rune-stone entity as three layers built from one pose stack. The first is a vanilla
 * block model, scaled and tumbling at the hitbox centre. The second is two alpha-blended rune
 * bands around that centre. The third, only while anchored, is two flat ground quads placed
 * getGroundDepth() below the entity origin. Everything is timed by the entity's tick count plus
 * partialTick and by getClientStateAge(). That state age drives both the seal's ease-in and a
 * shared warning factor, which speeds up the rings and grows and brightens the warning ring.
 * Durations and radii are read from RuneStoneSpellDefinition.INSTANCE on every frame.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.spell.builtin.RuneStoneSpellDefinition;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renders the rune stone: a tumbling block with two runic rings around it and,
 * once the stone is anchored and its ground depth is known, a flat ground seal.
 *
 * <ul>
 *   <li>The stone spins about its own centre; while anchored it spins slower
 *       and bobs gently.</li>
 *   <li>The rings turn around the stone and speed up as the pull duration
 *       runs out.</li>
 *   <li>The ground seal shows the
 *       {@linkplain RuneStoneSpellDefinition#getPullRadius() pull radius},
 *       opening over a few ticks, plus a warning ring that grows toward the
 *       splash radius and brightens near the end of the pull. It is only drawn
 *       when {@link RuneStoneEntity#getGroundDepth()} is not negative.</li>
 * </ul>
 *
 * <p>All ring and seal geometry is emitted straight from the {@link PoseStack}.</p>
 */
@OnlyIn(Dist.CLIENT)
public class RuneStoneRenderer extends EntityRenderer<RuneStoneEntity> {

    /**
     * Bound for both ground quads, the seal and the warning ring, and always sampled over u 0 to
     * 0.5 by drawFlatQuad's callers.
     */
    private static final ResourceLocation SEAL_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/entity/runic_seal.png");
    /**
     * Used for both rune bands and also returned as this renderer's texture in m_5478_.
     */
    private static final ResourceLocation RING_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/entity/runic_ring.png");

    /**
     * The floating stone's surface — a vanilla block's default state, its UVs
     * left untouched.
     */
    private static final BlockState STONE = Blocks.f_50737_.m_49966_();
    /** Scale of the floating stone. */
    private static final float STONE_SCALE = 0.5F;

    /** Segments on the rune rings. */
    private static final int RING_SEGMENTS = 32;

    /** How many times the rune band tiles around, so the engraving repeats like a real ring of runes. */
    private static final int RING_REPEATS = 4;

    /** Height of the rune band, in blocks. */
    private static final float RING_HEIGHT = 0.14F;

    /**
     * How long a seal's ground graphic takes to reach its full size once the
     * stone is anchored.
     */
    private static final float OPEN_TICKS = 6.0F;

    /**
     * How long before the pull duration ends the seal flares and the rings
     * spin up.
     */
    private static final float WARN_TICKS = 12.0F;

    public RuneStoneRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public boolean m_5523_(RuneStoneEntity entity, Frustum frustum,
                           double camX, double camY, double camZ) {
        // Returns true for every frustum and camera position, ignoring all arguments.
        return true;
    }

    @Override
    public void m_7392_(RuneStoneEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // Adding partialTick makes every angle and offset below move smoothly between game ticks
        // instead of stepping once per tick.
        float tick = entity.f_19797_ + partialTick;
        float halfHeight = entity.m_20206_() / 2.0F;
        // State 1 is the only state this renderer treats as anchored; every other value gets the
        // fast, non-bobbing, seal-less look.
        boolean anchored = entity.getState() == 1;

        // The age of the current state, not of the entity, so both the seal's opening and the
        // warning window restart whenever the state changes.
        float stateAge = entity.getClientStateAge(partialTick);

        // Stone: spins about its own centre, slower once anchored, and bobs
        // gently while anchored.
        poseStack.m_85836_();
        // Sine bob of ±0.06 blocks whose period is 2π/0.18, about 35 ticks. Unanchored it stays
        // zero.
        float bob = anchored ? (float) Math.sin(tick * 0.18F) * 0.06F : 0.0F;
        // Lifts the pivot to the hitbox centre. This translation stays pushed until the pop before
        // the ground seal, so the rings share the stone's centre and bob with it.
        poseStack.m_252880_(0.0F, halfHeight + bob, 0.0F);
        poseStack.m_85836_();
        // Degrees per tick: 18 gives one full turn every 20 ticks, and 6 gives one every 60 ticks.
        float spinSpeed = anchored ? 6.0F : 18.0F;
        poseStack.m_252781_(Axis.f_252436_.m_252977_(tick * spinSpeed));
        // A slow wobble about X, swinging the tilt between 8 and 32 degrees.
        poseStack.m_252781_(Axis.f_252529_.m_252977_(20.0F + (float) Math.sin(tick * 0.07F) * 12.0F));
        poseStack.m_85841_(STONE_SCALE, STONE_SCALE, STONE_SCALE);
        // Applied after the scale, so it shifts by half of the scaled block and centres the 0..1
        // block model on the pivot.
        poseStack.m_252880_(-0.5F, -0.5F, -0.5F);
        Minecraft.m_91087_().m_91289_().m_110912_(STONE, poseStack, buffers,
                packedLight, OverlayTexture.f_118083_);
        // Pops only the spin, tilt and scale; the lift and bob stay in effect for the rings.
        poseStack.m_85849_();

        // Rune rings orbiting at two different tilts, speeding up as the end
        // of the pull approaches.
        float pullDuration = RuneStoneSpellDefinition.INSTANCE.getPullDurationTicks();
        // The ramp runs from 0 to 1 over the last WARN_TICKS of the pull and is clamped on both
        // ends. For example, with a 100-tick pull, a state age of 94 gives (94 − 88) / 12 = 0.5.
        // Unanchored it is always 0.
        float warnAmount = anchored
                ? Math.max(0.0F, Math.min(1.0F, (stateAge - (pullDuration - WARN_TICKS)) / WARN_TICKS))
                : 0.0F;
        // Scales the ring speed from 1× up to 3.5× at the very end of the pull.
        float speedBoost = 1.0F + warnAmount * 2.5F;

        // One buffer serves both rings, since they share a texture and render type.
        VertexConsumer ringBuffer = buffers.m_6299_(RenderType.m_234338_(RING_TEXTURE));
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252403_.m_252977_(28.0F));
        // Pushed after the tilt, so the band spins about its own tilted axis rather than the world
        // Y axis.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(tick * 7.0F * speedBoost));
        drawBand(ringBuffer, poseStack, 0.50F, 0.95F);
        poseStack.m_85849_();

        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-32.0F));
        // The inner band turns the opposite way and faster (9 against 7 degrees per tick), both
        // scaled by the same boost.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-tick * 9.0F * speedBoost));
        drawBand(ringBuffer, poseStack, 0.62F, 0.85F);
        poseStack.m_85849_();
        // Drops the hitbox-centre lift, so the ground seal below is placed relative to the entity
        // origin.
        poseStack.m_85849_();

        // Ground seal: drawn only once the stone is anchored and
        // getGroundDepth() has found the ground (depth >= 0).
        float groundDepth = entity.getGroundDepth();
        if (anchored && groundDepth >= 0.0F) {
            // Linear progress over OPEN_TICKS, capped at 1. For example, a state age of 3 gives
            // 0.5 and eases to 0.75. From age 6 on, both the size and the seal alpha stay at full.
            float openProgress = Math.min(1.0F, stateAge / OPEN_TICKS);
            // Ease-out quad.
            float eased = 1.0F - (1.0F - openProgress) * (1.0F - openProgress);

            VertexConsumer sealBuffer = buffers.m_6299_(RenderType.m_234338_(SEAL_TEXTURE));

            // Settle just above the measured ground plane.
            poseStack.m_85836_();
            // Treats getGroundDepth() as a distance below the entity origin and sits the quads
            // 0.03 above that plane.
            poseStack.m_252880_(0.0F, -groundDepth + 0.03F, 0.0F);
            poseStack.m_85836_();
            // Slow counter-rotation of 0.6 degrees per tick. It is pushed separately, so the
            // warning ring gets its own rotation.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(-tick * 0.6F));
            float pullRadius = (float) RuneStoneSpellDefinition.INSTANCE.getPullRadius();
            // The half-size is pullRadius times eased, so the quad spans twice the pull radius
            // once open. Its alpha fades in together with its size.
            drawFlatQuad(sealBuffer, poseStack, pullRadius * eased, 0.0F, 0.50F, 0.28F * eased);
            poseStack.m_85849_();

            // Warning ring: grows toward the splash radius as the pull runs out.
            float splashRadius = (float) RuneStoneSpellDefinition.INSTANCE.getSplashRadius();
            // Linear from 1.2 blocks to the splash radius. For example, a splash radius of 4 at
            // warnAmount 0.5 gives 1.2 + 2.8 × 0.5 = 2.6.
            float warningRadius = 1.2F + (splashRadius - 1.2F) * warnAmount;
            poseStack.m_85836_();
            // A further 0.01 above the seal quad, so the two flat quads are never at the same
            // height.
            poseStack.m_252880_(0.0F, 0.01F, 0.0F);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(tick * 2.5F));
            // The warning ring is fairly opaque from the start (0.6 alpha) and reaches 1.0 at the
            // end of the pull. It still grows in with eased.
            drawFlatQuad(sealBuffer, poseStack, warningRadius * eased, 0.0F, 0.50F, 0.60F + 0.40F * warnAmount);
            poseStack.m_85849_();
            // Pops the ground translation, returning the stack to the depth it had when this
            // method was entered.
            poseStack.m_85849_();
        }

        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    /**
     * Emits a flat, upward-facing quad in the XZ plane, centred on the origin,
     * spanning {@code u0}..{@code u1} horizontally on the texture.
     */
    private static void drawFlatQuad(VertexConsumer consumer, PoseStack poseStack,
                                     float halfSize, float u0, float u1, float alpha) {
        // The normal matrix is taken as well, so the fixed up-facing normal is carried through the
        // pose's rotations.
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        // Corners run (−,−), (−,+), (+,+), (+,−) in XZ. V is 0 on the −Z edge and 1 on the +Z
        // edge, and the normal is always +Y.
        vertex(consumer, pose, normal, -halfSize, 0.0F, -halfSize, u0, 0.0F, alpha, 0.0F, 1.0F, 0.0F);
        vertex(consumer, pose, normal, -halfSize, 0.0F, halfSize, u0, 1.0F, alpha, 0.0F, 1.0F, 0.0F);
        vertex(consumer, pose, normal, halfSize, 0.0F, halfSize, u1, 1.0F, alpha, 0.0F, 1.0F, 0.0F);
        vertex(consumer, pose, normal, halfSize, 0.0F, -halfSize, u1, 0.0F, alpha, 0.0F, 1.0F, 0.0F);
    }

    /**
     * Emits a vertical band of runes around the Y axis — {@link #RING_SEGMENTS}
     * quads forming a cylinder skin at {@code radius}.
     */
    private static void drawBand(VertexConsumer consumer, PoseStack poseStack,
                                  float radius, float alpha) {
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        // The band extends 0.07 above and below the ring plane.
        float half = RING_HEIGHT * 0.5F;
        // Segments per texture repeat.
        int texelsPerRepeat = 8;

        // Each segment is one quad spanning a 360/32 = 11.25 degree slice of the circle.
        for (int i = 0; i < RING_SEGMENTS; i++) {
            double a0 = (Math.PI * 2.0) * i / RING_SEGMENTS;
            double a1 = (Math.PI * 2.0) * (i + 1) / RING_SEGMENTS;
            float x0 = (float) Math.cos(a0) * radius;
            float z0 = (float) Math.sin(a0) * radius;
            float x1 = (float) Math.cos(a1) * radius;
            float z1 = (float) Math.sin(a1) * radius;

            // U cycles every 8 segments, so 32 segments wrap the texture 4 times. For example,
            // segment 9 gives 9 % 8 = 1, so u runs 0.125 to 0.25.
            float u0 = (float) (i % texelsPerRepeat) / texelsPerRepeat;
            float u1 = (float) ((i % texelsPerRepeat) + 1) / texelsPerRepeat;

            // An outward-facing normal for this segment's quad, for lighting.
            float nx = (float) Math.cos((a0 + a1) * 0.5);
            float nz = (float) Math.sin((a0 + a1) * 0.5);

            // Vertices go top-left, bottom-left, bottom-right, top-right, with v 0 on the upper
            // edge.
            vertex(consumer, pose, normal, x0, half, z0, u0, 0.0F, alpha, nx, 0.0F, nz);
            vertex(consumer, pose, normal, x0, -half, z0, u0, 1.0F, alpha, nx, 0.0F, nz);
            vertex(consumer, pose, normal, x1, -half, z1, u1, 1.0F, alpha, nx, 0.0F, nz);
            vertex(consumer, pose, normal, x1, half, z1, u1, 0.0F, alpha, nx, 0.0F, nz);
        }
    }

    /** Emits one white, full-bright vertex with the given alpha. */
    private static void vertex(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
                               float x, float y, float z, float u, float v, float alpha,
                               float nx, float ny, float nz) {
        // Colour is always white, so only the alpha varies. The overlay and light values are
        // constants and ignore the packedLight passed to the renderer.
        consumer.m_252986_(pose, x, y, z)
                .m_85950_(1.0F, 1.0F, 1.0F, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normal, nx, ny, nz)
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(RuneStoneEntity entity) {
        // The stone comes from the block renderer and the ground quads bind SEAL_TEXTURE
        // themselves, so this value only names the ring texture.
        return RING_TEXTURE;
    }
}
