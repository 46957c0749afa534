/*
 * Draws the spell master entity with GeckoLib and lays its scripted visual effects over the model.
 * The constructor registers a bone layer that draws the scene books. preRender turns on matrix
 * tracking for the bones in TRACKED, so that after the model pass in m_7392_ a Scene can read
 * where those bones are. Each frame m_7392_ picks either the transmute scene or the action scene
 * and builds one Scene. The matching choreography then queues quads and particles against the
 * scene time t, and the queued quads are flushed once, with one buffer per texture. Choreographies
 * are pure functions of t, shaped by win and pulse and jittered per index by rnd, so the renderer
 * keeps no animation state between frames.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.style.TooltipStyle;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Every scene value is read from the entity each frame. The only mutable data lives in the
 * short-lived Scene built for one draw.
 */
public class SpellMasterRenderer extends GeoEntityRenderer<SpellMasterEntity> {

    private static final String BOOK_BONE = "transmute_book";
    private static final String STAFF_BONE = "staff";
    private static final String FUSION_BOOK_BONE = "fusion_book";
    private static final String STAFF_TIP_BONE = "staff_tip";
    private static final String HAND_BONE = "hand_right";
    private static final String HEAD_BONE = "head";
    private static final String GRIMOIRE_BONE = "book";
    private static final String LEG_BONE = "leg_right";
    /**
     * Every bone that Scene reads must appear here. A bone left out never gets tracking turned on,
     * so Scene falls back to its fixed rest offset for it.
     */
    private static final String[] TRACKED = {BOOK_BONE, STAFF_BONE, FUSION_BOOK_BONE,
            STAFF_TIP_BONE, HAND_BONE, HEAD_BONE, GRIMOIRE_BONE, LEG_BONE};
    // Fixed action palettes.
    private static final float[] STEEL    = {0.87f, 0.87f, 1.00f};
    private static final float[] GRIMOIRE = {0.40f, 0.80f, 1.00f};
    // Scale of the scene books drawn at their bones.
    private static final float BOOK_SIZE = 0.78f;

    // FX texture slots; slots 7-10 are the rune variants.
    private static final int T_GLOW = 0, T_CORE = 1, T_STAR = 2, T_CIRCLE = 3,
            T_HEX = 4, T_BEAM = 5, T_COLUMN = 6, T_RUNE = 7;
    /**
     * The array order must match the T_ slot constants. Rune effects use T_RUNE + i % 4, which
     * reaches index 10, the last entry, and Scene sizes its per-texture batches by this length.
     */
    private static final ResourceLocation[] TEXTURES = {
            fx("glow"), fx("core"), fx("star"), fx("circle"), fx("hexagram"),
            fx("beam"), fx("column"),
            fx("rune_0"), fx("rune_1"), fx("rune_2"), fx("rune_3")
    };
    // Brightness gain per transmute scene type.
    private static final float[] SCENE_GAIN = {1.8f, 1.5f, 1.3f};

    /**
     * Apart from wiring the model, the constructor sets f_114477_ and adds the bone layer; no
     * scene data is prepared here.
     */
    public SpellMasterRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new SpellMasterModel());
        this.f_114477_ = 0.6f;
        // Draws the scene books at the `transmute_book` / `fusion_book` bones.
        this.addRenderLayer(new TransmuteBookLayer(this));
    }

    /**
     * Builds a texture path in the aylelrpgspells namespace. For example, fx("glow") gives
     * textures/entity/transmute/glow.png.
     */
    private static ResourceLocation fx(String name) {
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/entity/transmute/" + name + ".png");
    }

    @Override
    public void preRender(PoseStack poseStack, SpellMasterEntity animatable, BakedGeoModel model,
                          @Nullable MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, boolean isReRender,
                          float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Tracking is set only on the first pass of a frame; re-render passes leave the flags
        // already set on the baked bones.
        if (!isReRender) {
            // Let the renderer read the tracked bones' positions for the scene FX.
            for (String bone : TRACKED) {
                // ifPresent skips bones missing from the model, which leaves Scene to use the
                // fallback offset for them.
                model.getBone(bone).ifPresent(b -> b.setTrackingMatrices(true));
            }
        }
        // The flags are set before the parent call, so the model pass that follows computes the
        // bone positions that Scene reads later.
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * Renders the model, then the FX of the transmute scene or, if none plays,
     * of the current action scene.
     */
    @Override
    public void m_7392_(SpellMasterEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight) {
        // The model and its book layer are drawn first. The FX are built after it so that the
        // tracked bone positions from this pass are available.
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        // If both scenes report playing, the transmute scene takes priority; only one Scene is
        // built and flushed per frame.
        if (entity.isTransmuteScenePlaying(partialTick)) {
            renderScene(entity, partialTick, poseStack, bufferSource);
        } else if (entity.isActionScenePlaying(partialTick)) {
            renderAction(entity, partialTick, poseStack, bufferSource);
        }
    }

    // ─── Scene book items (Transmute + Fusion) ───────────────────────────────

    /**
     * Renders the book held by the {@code transmute_book} / {@code fusion_book}
     * bones: the transmute book while a transmute or fusion scene plays, the
     * fusion double only while a fusion scene plays.
     */
    private static final class TransmuteBookLayer extends GeoRenderLayer<SpellMasterEntity> {
        TransmuteBookLayer(GeoRenderer<SpellMasterEntity> renderer) {
            super(renderer);
        }

        @Override
        public void renderForBone(PoseStack poseStack, SpellMasterEntity animatable, GeoBone bone,
                                  RenderType renderType, MultiBufferSource bufferSource,
                                  VertexConsumer buffer, float partialTick, int packedLight,
                                  int packedOverlay) {
            ItemStack stack;
            // renderForBone runs for each bone. Only the two book bones draw anything; every other
            // bone returns at once.
            if (BOOK_BONE.equals(bone.getName())) {
                if (!animatable.isTransmuteScenePlaying(partialTick) && !animatable.isFusionScenePlaying(partialTick)) {
                    return;
                }
                stack = animatable.getTransmuteBook();
            } else if (FUSION_BOOK_BONE.equals(bone.getName())) {
                if (!animatable.isFusionScenePlaying(partialTick)) return;
                stack = animatable.getFusionDouble();
            } else {
                return;
            }
            // An empty stack draws nothing, so a scene without a book item leaves the bone bare.
            if (stack.m_41619_()) return;
            // The scale is pushed and popped around the item draw so that BOOK_SIZE never carries
            // over to later bones.
            poseStack.m_85836_();
            poseStack.m_85841_(BOOK_SIZE, BOOK_SIZE, BOOK_SIZE);
            // Full bright.
            Minecraft.m_91087_().m_91291_().m_269128_(stack, ItemDisplayContext.FIXED,
                    15728880, OverlayTexture.f_118083_, poseStack, bufferSource,
                    animatable.m_9236_(), animatable.m_19879_());
            poseStack.m_85849_();
            bufferSource.m_6299_(renderType);
        }
    }

    // ─── Scene FX ────────────────────────────────────────────────────────────

    private void renderScene(SpellMasterEntity entity, float partialTick, PoseStack poseStack,
                             MultiBufferSource buffers) {
        int type = entity.getTransmuteScene();
        int rarity = entity.getTransmuteRarity();
        // A negative scene type or rarity means there is nothing to draw. The method returns
        // before touching SCENE_GAIN or effectColor.
        if (type < 0 || rarity < 0) return;

        // t is the scene clock in seconds; every choreography below keys its windows and pulses to
        // it.
        float t = entity.getTransmuteSeconds(partialTick);
        Vec3 origin = entity.m_20318_(partialTick);
        float entityYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        // SCENE_GAIN is indexed by scene type, so types 0, 1 and 2 get gains of 1.8, 1.5 and 1.3,
        // which brighten every quad of the scene.
        Scene s = new Scene(entity, this.getGeoModel(), partialTick, origin, entityYaw,
                effectColor(rarity), SCENE_GAIN[type], entity.getTransmuteTargetId());

        if (type == 2) { // the ritual also draws the staff flying out and back
            // The particle tick is taken once and shared by both staff flights, so they emit on
            // the same frames.
            boolean staffSpark = entity.takeParticleTick();
            staffFlight(s, entity, t, 0.0f, 0.47f, staffSpark);
            staffFlight(s, entity, t, 4.95f, 5.47f, staffSpark);
        }
        // Any type other than 0 or 1 plays the ritual.
        switch (type) {
            case 0 -> study(s, t);
            case 1 -> incant(s, t);
            default -> ritual(s, t);
        }

        // Nothing reaches a buffer before this flush; all quads queued above are written here.
        s.flush(poseStack, buffers);
    }

    private static final float[] ARCANE = {0.72f, 0.36f, 1.00f};
    private static final float[] ANGER  = {1.00f, 0.44f, 0.25f};
    private static final float[] FIRE   = {1.00f, 0.42f, 0.08f};

    /** The rarity's color, scaled so its brightest channel is 1. */
    private static float[] effectColor(int rarityOrdinal) {
        TooltipStyle.Rarity[] all = TooltipStyle.Rarity.values();
        // The ordinal is clamped into the rarity table, so an out-of-range value picks the first
        // or last rarity. A null packed color falls back to white.
        Integer packed = all[Mth.m_14045_(rarityOrdinal, 0, all.length - 1)].getColor().m_126665_();
        int rgb = packed != null ? packed : 0xFFFFFF;
        float r = ((rgb >> 16) & 255) / 255f, g = ((rgb >> 8) & 255) / 255f, b = (rgb & 255) / 255f;
        // Dividing by the brightest channel keeps the hue at full strength. For example, channels
        // 128, 64, 0 become 0.502, 0.251, 0 and then 1, 0.5, 0. The 0.01 floor stops pure black
        // from dividing by zero; black stays 0, 0, 0.
        float max = Math.max(0.01f, Math.max(r, Math.max(g, b)));
        return new float[]{r / max, g / max, b / max};
    }

    // ── transmute scene choreographies ──

    /** Study: the book glows with orbiting sparks and pages, then streams to the target. */
    private static void study(Scene s, float t) {
        Vec3 book = s.book;
        Vec3 chest = s.chest;
        // Timeline: a flash at 0.32 s, a glow with ten orbiting sparks from 0.45 to 1.65 s, three
        // page bursts, a flash at 1.6 s, a stream to the chest from about 1.58 s, and the target
        // aura from 2.0 to 2.5 s.
        float a = pulse(t, 0.32f, 0.35f);
        if (a > 0.0f) s.bill(T_GLOW, book, 0.9f, s.col, a);
        // For example, at t = 0.5 win gives min((0.5 − 0.45)/0.2, (1.65 − 0.5)/0.1) = 0.25, so the
        // glow is a quarter faded in.
        float g = win(t, 0.45f, 1.65f, 0.2f, 0.1f);
        if (g > 0.0f) {
            s.bill(T_GLOW, book, 1.1f, s.col, 0.9f * g);
            for (int i = 0; i < 10; i++) {
                // A spacing of 0.63 rad spreads the ten sparks over about one full turn (10 × 0.63
                // ≈ 6.3 rad).
                double ang = t * 2.2 + i * 0.63;
                double rad = 0.38 + 0.08 * Math.sin(t * 3.0f + i);
                Vec3 q = book.m_82520_(Math.cos(ang) * rad, 0.15 * Math.sin(t * 2.0f + i) - 0.1 + 0.3 * rnd(2, i, 0),
                        Math.sin(ang) * rad);
                s.bill(T_STAR, q, 0.13f, mix(s.col, 0.5f), g * (0.6f + 0.4f * (float) Math.sin(t * 6.0f + i)));
            }
        }
        // three bursts of sparks flying off the pages
        float[] pages = {0.6f, 0.95f, 1.3f};
        for (int k = 0; k < pages.length; k++) {
            // Each burst lasts 0.5 s. x runs from 0 to 1 from the burst's start, pushing the
            // sparks out to 0.6 blocks while their alpha falls to 0.
            float x = (t - pages[k]) / 0.5f;
            if (x < 0 || x > 1) continue;
            for (int i = 0; i < 9; i++) {
                // Seeds 10 + k give each burst its own fixed spread of directions, biased upward
                // by the 0.2 floor on y.
                Vec3 dir = new Vec3(rnd(10 + k, i, 0) * 2.0f - 1.0f, 0.2 + 0.8 * rnd(10 + k, i, 1),
                        rnd(10 + k, i, 2) * 2.0f - 1.0f).m_82541_();
                s.bill(T_STAR, book.m_82549_(dir.m_82490_(x * 0.6)), 0.17f, mix(s.col, 0.4f), 1.0f - x);
            }
        }
        a = pulse(t, 1.6f, 0.35f);
        if (a > 0.0f) s.bill(T_GLOW, book, 1.3f, mix(s.col, 0.3f), 1.2f * a);
        particlesTo(s, t, book, chest, 40, 1.58f, 1.95f, 0.42f, 7, 0.21f, 0.35f, 0.35f, T_STAR, 0.0f);
        // The aura spans 2.0 to 2.5 s at strength 0.8, with ten motes rising 1.8 blocks and no
        // spinning ring.
        aura(s, t, chest, 2.0f, 2.5f, 0.8f, 5, 10, 1.8f, false);
    }

    /** Incantation: ground rings, sparks rising to the book, orbiting runes, a burst and a stream to the target. */
    private static void incant(Scene s, float t) {
        Vec3 book = s.book;
        Vec3 chest = s.chest;
        // The ground anchor is a yaw-rotated point at the entity's base height; the rings and the
        // rising sparks are centred on it.
        Vec3 ground = s.local(0.0, 0.0, -0.1);

        float a = pulse(t, 0.15f, 0.35f);
        if (a > 0.0f) s.bill(T_GLOW, book, 0.9f, s.col, a);

        // Between 0.5 and 3.5 s the circle and the hexagram spin in opposite directions, at 25 and
        // 40 degrees per second of t.
        float g = win(t, 0.50f, 3.50f, 0.4f, 0.6f);
        if (g > 0.0f) {
            s.flat(T_CIRCLE, ground.m_82520_(0, 0.02, 0), 1.75f, t * 25.0f, s.col, g);
            s.flat(T_HEX, ground.m_82520_(0, 0.03, 0), 1.10f, -t * 40.0f, mix(s.col, 0.2f), g * 0.9f);
            s.flat(T_GLOW, ground.m_82520_(0, 0.01, 0), 2.2f, 0.0f, s.col, g * 0.35f);
        }
        for (int i = 0; i < 44; i++) {
            // Each of the 44 sparks starts at a fixed time between 0.9 and 2.6 s. It takes 0.9 s
            // to travel from a point on a 1.7-block ring to the book.
            float cp = 0.9f + 1.7f * rnd(4, i, 0);
            float ease = (t - cp) / 0.9f;
            if (ease < 0 || ease > 1) continue;
            double ang = rnd(4, i, 1) * Math.PI * 2;
            Vec3 r0 = ground.m_82520_(Math.cos(ang) * 1.7, 0.05, Math.sin(ang) * 1.7);
            // Raising ease to the power 1.6 makes the sparks start slowly and speed up near the
            // book. The alpha sin(π·ease) is 0 at both ends.
            s.bill(T_STAR, lerp(r0, book, (float) Math.pow(ease, 1.6)), 0.12f, mix(s.col, 0.4f), (float) Math.sin(Math.PI * ease));
        }

        float g2 = win(t, 0.90f, 2.70f, 0.3f, 0.1f);
        if (g2 > 0.0f) {
            s.bill(T_GLOW, book, 1.5f + 0.3f * (float) Math.sin(t * 8.0f), s.col, g2);
            for (int i = 0; i < 8; i++) {
                double ang = t * 3.0f + i * 0.785;
                Vec3 r0 = book.m_82520_(Math.cos(ang) * 0.8, 0.25 * Math.sin(t * 2.5 + i), Math.sin(ang) * 0.8);
                s.bill(T_RUNE + i % 4, r0, 0.3f, mix(s.col, 0.25f), g2);
            }
        }

        // The burst circle grows from 0.8 to 4.8 as a decays, because sqrt(1 − a) is 0 at the peak
        // and 1 when the pulse ends.
        a = pulse(t, 2.78f, 0.45f);
        if (a > 0.0f) {
            s.bill(T_GLOW, book, 2.6f, mix(s.col, 0.3f), a * 1.3f);
            s.bill(T_CIRCLE, book, 0.8f + 4.0f * (float) Math.sqrt(1 - a), s.col, a);
        }
        // Runes and stars leave the book at 2.78 s. The runes wind along their arc (spin 9), while
        // the stars fly straight.
        particlesTo(s, t, book, chest, 26, 2.78f, 3.05f, 0.50f, 9, 0.24f, 0.60f, 0.35f, T_RUNE, 9.0f);
        particlesTo(s, t, book, chest, 30, 2.78f, 3.10f, 0.45f, 11, 0.13f, 0.50f, 0.35f, T_STAR,
                0.0f);
        aura(s, t, chest, 3.20f, 3.80f, 1.00f, 5, 10, 1.80f, true);
    }

    /** Ritual: staff slam, ground seal, light column, a growing book glow, a burst and a beam to the target. */
    private static void ritual(Scene s, float t) {
        Vec3 book = s.book;
        Vec3 chest = s.chest;
        Vec3 ground = s.local(0.0, 0.0, -0.25);

        // the staff slam on the ground
        float a = pulse(t, 1.20f, 0.55f);
        if (a > 0.0f) {
            // The slam ring lies on the plane at y 0.02, under the staff's horizontal position.
            Vec3 slam = new Vec3(s.staff.f_82479_, 0.02, s.staff.f_82481_);
            // go = (1 − a)^0.6 widens the ring quickly at first. Halfway through the 0.55 s pulse
            // a = 0.25 and go ≈ 0.84, so the radius is about 0.3 + 3.2 × 0.84 ≈ 3.0.
            float go = (float) Math.pow(1 - a, 0.6);
            s.flat(T_CIRCLE, slam, 0.3f + 3.2f * go, 0.0f, mix(s.col, 0.3f), a);
            s.bill(T_GLOW, slam.m_82520_(0, 0.13, 0), 1.0f, mix(s.col, 0.5f), a);
        }

        // the ground seal
        float g = win(t, 1.20f, 4.80f, 0.25f, 0.6f);
        if (g > 0.0f) {
            s.flat(T_CIRCLE, ground.m_82520_(0, 0.02, 0), 2.3f, t * 30.0f, s.col, g);
            s.flat(T_HEX, ground.m_82520_(0, 0.03, 0), 1.45f, -t * 55.0f, mix(s.col, 0.2f), g);
            s.flat(T_CIRCLE, ground.m_82520_(0, 0.04, 0), 1.0f, t * 80.0f, mix(s.col, 0.4f), g * 0.8f);
            s.flat(T_GLOW, ground.m_82520_(0, 0.01, 0), 2.8f, 0.0f, s.col, g * 0.4f);
        }

        // the light column, growing to 6 blocks
        g = win(t, 1.30f, 3.50f, 0.5f, 0.1f);
        if (g > 0.0f) {
            // The height reaches 6 blocks 0.8 s after 1.30 s (for example, 3 blocks at t = 1.70)
            // and then holds. Three nested columns, about 1.6, 0.9 and 0.35 wide, share this
            // height.
            float pillar = 6.0f * Math.min(1.0f, (t - 1.30f) / 0.80f);
            s.column(ground, pillar, 1.60f + 0.10f * (float) Math.sin(t * 9.0f), s.col, 0.55f * g);
            s.column(ground, pillar, 0.90f, s.col, 0.7f * g);
            s.column(ground, pillar, 0.35f, mix(s.col, 0.6f), 0.6f * g);
        }
        // sparks spiralling up the column
        for (int i = 0; i < 50; i++) {
            // Each spark climbs 4.6 blocks over 1.1 s while its radius shrinks from 0.75 to 0.15.
            float cp = 1.4f + 2.0f * rnd(6, i, 0);
            float p = (t - cp) / 1.1f;
            if (p < 0 || p > 1) continue;
            double ang = p * 10.0f + i;
            double rad = 0.6 * (1.0f - p) + 0.15;
            s.bill(T_STAR, ground.m_82520_(Math.cos(ang) * rad, p * 4.6, Math.sin(ang) * rad), 0.14f,
                    mix(s.col, 0.5f), (float) Math.sin(Math.PI * p));
        }

        // the book charges up with orbiting runes
        g = win(t, 1.40f, 3.45f, 0.3f, 0.05f);
        if (g > 0.0f) {
            // beamOut climbs from 0 to 1 over 2 s starting at 1.40 s. As it does, the glow grows
            // and the rune ring tightens from radius 1.0 to 0.7.
            float beamOut = Math.min(1.0f, (t - 1.40f) / 2.0f);
            s.bill(T_GLOW, book, 1.0f + 1.6f * beamOut + 0.2f * (float) Math.sin(t * 14.0f),
                    s.col, g * 0.7f);
            s.bill(T_CORE, book, 0.5f + 0.6f * beamOut, mix(s.col, 0.7f), g * 0.8f);
            for (int i = 0; i < 10; i++) {
                double ang = t * 4.0f + i * 0.628;
                double rad = 1.0 - 0.30 * beamOut;
                Vec3 r0 = book.m_82520_(Math.cos(ang) * rad, 0.3 * Math.sin(t * 3.0f + i), Math.sin(ang) * rad);
                s.bill(T_RUNE + i % 4, r0, 0.34f, mix(s.col, 0.25f), g);
            }
        }

        // the burst: white core, rays and an expanding ring
        a = pulse(t, 3.45f, 0.70f);
        if (a > 0.0f) {
            s.bill(T_GLOW, book, 4.0f * (1.0f - a * 0.3f), mix(s.col, 0.35f), a * 1.4f);
            s.bill(T_CORE, book, 2.0f, new float[]{1.0f, 1.0f, 1.0f}, a);
            for (int sp = 0; sp < 10; sp++) {
                double a0 = sp * 0.628 + 0.3;
                // The rays lie in the camera plane built from right and up, so the starburst
                // always faces the viewer. Steps of 0.628 rad place ten rays around the circle.
                Vec3 dir = s.right.m_82490_(Math.cos(a0)).m_82549_(s.up.m_82490_(Math.sin(a0)));
                s.beam(book, book.m_82549_(dir.m_82490_(1.0 + 2.8 * Math.sqrt(1 - a))),
                        0.18f * a + 0.05f, mix(s.col, 0.5f), a);
            }
            s.bill(T_CIRCLE, book, 1.0f + 4.2f * (float) Math.sqrt(1 - a), s.col, a * a);
        }
        // the beam from the book to the target
        float beam = win(t, 3.60f, 4.50f, 0.08f, 0.4f);
        // The beam runs from 3.60 to 4.50 s, with a 0.08 s fade-in and a 0.4 s fade-out. A wide
        // flickering band and a thin, near-white core overlap.
        if (beam > 0.0f) {
            s.beam(book, chest, 0.55f + 0.1f * (float) Math.sin(t * 30.0f), s.col, beam);
            s.beam(book, chest, 0.18f, mix(s.col, 0.8f), beam);
        }
        particlesTo(s, t, book, chest, 30, 3.60f, 4.10f, 0.35f, 13, 0.16f, 0.10f, 0.25f, T_STAR, 0.0f);
        aura(s, t, chest, 3.70f, 5.00f, 1.35f, 5, 18, 2.20f, true);
    }

    // ── action choreographies ──────────────────

    private void renderAction(SpellMasterEntity entity, float partialTick, PoseStack poseStack,
                              MultiBufferSource buffers) {
        // Action kinds: 1 is fusion, 2 is failed fusion, 3 attack, 4 anger, 5 warrior reflex, 6
        // grimoire and 7 prank. Any other kind draws nothing but still flushes an empty scene.
        int kind = entity.getActionKind();
        float t = entity.getActionSeconds(partialTick);
        Vec3 origin = entity.m_20318_(partialTick);
        float entityYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        // Only fusion takes its color from the action rarity; the other kinds use the fixed
        // palettes.
        float[] col = switch (kind) {
            case 1, 2 -> effectColor(entity.getActionRarity());
            case 3, 7 -> ARCANE;
            case 4 -> ANGER;
            case 6 -> GRIMOIRE;
            default -> STEEL;
        };
        // Actions use a fixed gain of 1.4, whatever their kind.
        Scene s = new Scene(entity, this.getGeoModel(), partialTick, origin, entityYaw, col, 1.4f,
                entity.getActionTargetId());
        // The particle tick is taken every frame for every kind, and the same flag is passed to
        // every helper in the branch.
        boolean spark = entity.takeParticleTick();
        switch (kind) {
            case 1, 2 -> { // fusion; kind 2 is the failed one
                // The staff glows while it flies out at the start of the action and again as it
                // returns near the end.
                staffFlight(s, entity, t, 0.05f, 0.68f, spark);
                staffFlight(s, entity, t, 3.98f, 4.60f, spark);
                fusion(s, entity, t, kind == 2, spark);
            }
            case 3 -> {
                staffFlight(s, entity, t, 0.0f, 0.47f, spark);
                staffFlight(s, entity, t, 1.67f, 2.15f, spark);
                attack(s, entity, t);
            }
            case 4 -> anger(s, entity, t, spark);
            case 5 -> {
                staffFlight(s, entity, t, 0.0f, 0.47f, spark);
                staffFlight(s, entity, t, 3.57f, 4.05f, spark);
                warriorReflex(s, entity, t, spark);
            }
            case 6 -> grimoire(s, entity, t, spark);
            case 7 -> {
                staffFlight(s, entity, t, 0.0f, 0.47f, spark);
                staffFlight(s, entity, t, 5.30f, 5.75f, spark);
                prank(s, entity, t, spark);
            }
            default -> {
            }
        }
        s.flush(poseStack, buffers);
    }

    /** Arcane glow along the staff and at the hand between {@code launch} and {@code recall}. */
    private static void staffFlight(Scene s, SpellMasterEntity entity, float t,
                                    float launch, float recall, boolean spark) {
        // The window ramps in over 0.08 s and out over 0.12 s; outside [launch, recall] nothing is
        // drawn.
        float a = win(t, launch, recall, 0.08f, 0.12f);
        if (a <= 0.0f) return;
        // Five points (i / 4 = 0, 0.25 … 1) glow along the staff from its anchor to its tip, each
        // with a jittering star.
        for (int i = 0; i <= 4; i++) {
            Vec3 p = lerp(s.staff, s.staffTip, i / 4.0);
            s.bill(T_GLOW, p, 0.5f, ARCANE, a * 0.45f);
            s.bill(T_STAR, p.m_82520_(0.12 * Math.sin(t * 25f + i), 0.1 * Math.cos(t * 21f + i), 0), 0.1f,
                    mix(ARCANE, 0.5f), a);
        }
        s.bill(T_GLOW, s.hand, 0.45f, ARCANE, a * 0.6f);
        if (spark) {
            // Seeding rnd with the entity's f_19797_ moves the spark along the staff whenever that
            // value changes, and keeps it in place while the value stays the same.
            Vec3 p = lerp(s.staff, s.staffTip, rnd(entity.f_19797_, 0, 1));
            s.emit(ParticleTypes.f_123771_, p, 0.0, 0.02, 0.0);
        }
    }

    /** Fusion: ground seal, both books linked by a beam; success ends in a burst, failure in the double burning. */
    private static void fusion(Scene s, SpellMasterEntity entity, float t, boolean fail, boolean spark) {
        // tt runs the inner timeline 0.75 s later, so a window at tt 0.6 to 2.2 plays at t 1.35 to
        // 2.95.
        float tt = t - 0.75f;
        Vec3 book = s.book;
        Vec3 twin = s.fusionBook;
        // ground and orbit are yaw-rotated points. orbit sits 2.8125 blocks above the seal and
        // carries the rune ring.
        Vec3 ground = s.local(0.0, 0.02, -0.6875);
        Vec3 orbit = s.local(0.0, 2.8125, -0.6875);
        float f = pulse(t, 0.98f, 0.45f);
        if (f > 0.0f) {
            s.flat(T_CIRCLE, ground, 0.2f + 1.8f * (float) Math.pow(1.0f - f, 0.6), 0.0f, mix(s.col, 0.3f), f);
            s.bill(T_GLOW, ground.m_82520_(0, 0.08, 0), 0.8f, mix(s.col, 0.5f), f);
        }
        float g = win(t, 1.0f, 3.7f, 0.2f, 0.3f);
        if (g > 0.0f) {
            s.bill(T_GLOW, s.staffTip, 0.55f + 0.08f * (float) Math.sin(t * 12.0f), s.col, 0.8f * g);
        }
        g = win(tt, 0.25f, 3.35f, 0.35f, 0.5f);
        if (g > 0.0f) {
            s.flat(T_CIRCLE, ground, 1.25f, tt * 30.0f, s.col, 0.9f * g);
            s.flat(T_HEX, ground.m_82520_(0, 0.01, 0), 0.8f, -tt * 45.0f, mix(s.col, 0.2f), 0.8f * g);
            s.flat(T_GLOW, ground.m_82520_(0, -0.01, 0), 1.7f, 0.0f, s.col, 0.3f * g);
        }
        f = pulse(tt, 0.18f, 0.35f);
        if (f > 0.0f) {
            s.bill(T_GLOW, book, 0.8f, s.col, f);
            s.bill(T_GLOW, twin, 0.8f, s.col, f);
        }
        float keep = win(t, 0.95f, 4.15f, 0.1f, 0.2f);
        // held ends at 2.95 s on success and at 3.75 s on failure. On failure the double's glow is
        // cut once tt passes 2.05 (t 2.8), which is when it starts to burn.
        float held = win(t, 0.95f, fail ? 3.75f : 2.95f, 0.1f, 0.05f);
        if (keep > 0.0f) s.bill(T_GLOW, book, 0.75f, s.col, 0.55f * keep);
        if (held > 0.0f && (!fail || !(tt > 2.05f))) s.bill(T_GLOW, twin, 0.75f, s.col, 0.55f * held);

        // the link beam between the books; it flickers before a failure
        float linkEnd = fail ? 2.05f : 2.2f;
        // On failure the link ends at tt 2.05, before the success end of 2.2, so the failure burst
        // at 2.05 takes the place of the success burst.
        float l = win(tt, 0.6f, linkEnd, 0.3f, 0.02f);
        if (l > 0.0f) {
            float flick = 0.75f + 0.25f * (float) Math.sin(tt * 40.0f);
            // After tt 1.75 a failing link switches between full and 0.35 strength with the sign
            // of sin(90·tt), giving a fast stutter.
            if (fail && tt > 1.75f) {
                flick *= Math.sin(tt * 90.0f) > 0.0 ? 1.0f : 0.35f;
            }
            // grow reaches 1 after 1.4 s of link. Over that time the width goes from 0.16 to 0.26
            // and the brightness factor from 0.6 to 1.2.
            float grow = Math.min(1.0f, (tt - 0.6f) / 1.4f);
            s.beam(book, twin, 0.16f + 0.1f * grow, s.col, (0.6f + 0.6f * grow) * l * flick);
            s.beam(book, twin, 0.05f, mix(s.col, 0.8f), l * flick);
        }
        float o = win(tt, 0.9f, linkEnd, 0.3f, 0.1f);
        if (o > 0.0f) {
            for (int i = 0; i < 6; i++) {
                double ang = tt * 3.2 + i * 1.047;
                Vec3 q = orbit.m_82520_(Math.cos(ang) * 0.75, 0.2 * Math.sin(tt * 2.5 + i), Math.sin(ang) * 0.75);
                s.bill(T_RUNE + i % 4, q, 0.26f, mix(s.col, 0.25f), o);
            }
        }
        // On success there is a burst at tt 2.2 with eight rays and a ring, followed by sparks
        // falling from the book until tt 3.3.
        if (!fail) {
            f = pulse(tt, 2.2f, 0.7f);
            if (f > 0.0f) {
                s.bill(T_GLOW, book, 3.2f * (1.0f - f * 0.3f), mix(s.col, 0.3f), 1.4f * f);
                s.bill(T_CORE, book, 1.6f, new float[]{1.0f, 1.0f, 1.0f}, f);
                for (int i = 0; i < 8; i++) {
                    double ang = i * 0.785 + 0.2;
                    double len = 0.8 + 2.2 * Math.sqrt(1.0f - f);
                    Vec3 dir = s.right.m_82490_(Math.cos(ang)).m_82549_(s.up.m_82490_(Math.sin(ang)));
                    s.beam(book, book.m_82549_(dir.m_82490_(len)), 0.16f * f + 0.04f, mix(s.col, 0.5f), f);
                }
                s.bill(T_CIRCLE, book, 0.8f + 3.6f * (float) Math.sqrt(1.0f - f), s.col, f * f);
            }
            float a = win(tt, 2.3f, 3.3f, 0.1f, 0.3f);
            if (a > 0.0f) {
                s.bill(T_GLOW, book, 1.1f + 0.1f * (float) Math.sin(t * 9.0f), s.col, 0.8f * a);
                for (int i = 0; i < 26; i++) {
                    // Each spark starts between tt 2.25 and 3.05 and falls 0.7 blocks over 0.8 s,
                    // from a fixed point at radius 0.15 to 0.55.
                    float cp = 2.25f + 0.8f * rnd(3, i, 0);
                    float p = (tt - cp) / 0.8f;
                    if (p < 0 || p > 1) continue;
                    double ang = rnd(3, i, 1) * Math.PI * 2;
                    double rad = 0.15 + 0.4 * rnd(3, i, 2);
                    s.bill(T_STAR, book.m_82520_(Math.cos(ang) * rad, 0.25 - p * 0.7, Math.sin(ang) * rad), 0.13f,
                            mix(s.col, 0.45f), (float) Math.sin(Math.PI * p));
                }
            }
        } else {
            // On failure a burst appears at the midpoint between the two books, followed by
            // fire-colored glows and particles on the double.
            f = pulse(tt, 2.05f, 0.3f);
            if (f > 0.0f) {
                Vec3 mid = lerp(book, twin, 0.5);
                s.bill(T_GLOW, mid, 1.1f, mix(s.col, 0.4f), f);
                for (int i = 0; i < 14; i++) {
                    Vec3 dir = new Vec3(rnd(8, i, 0) * 2 - 1, rnd(8, i, 1) * 1.4 - 0.4,
                            rnd(8, i, 2) * 2 - 1).m_82541_();
                    s.bill(T_STAR, mid.m_82549_(dir.m_82490_((1.0f - f) * 0.7)), 0.12f, mix(s.col, 0.5f), f);
                }
            }
            float b = win(tt, 2.1f, 2.95f, 0.05f, 0.25f);
            if (b > 0.0f) {
                s.bill(T_GLOW, twin, 1.3f + 0.2f * (float) Math.sin(t * 23.0f), FIRE, 1.5f * b);
                s.bill(T_CORE, twin, 0.45f, new float[]{1.0f, 0.8f, 0.4f}, 0.9f * b);
                if (spark) {
                    s.emit(ParticleTypes.f_123744_, twin, 0.0, 0.04, 0.0);
                    s.emit(ParticleTypes.f_123762_, twin.m_82520_(0, 0.2, 0), 0.0, 0.05, 0.0);
                }
            }
            // During tt 2.4 to 3.3, each spark tick adds three jittered, falling particles at the
            // double, plus one more.
            if (spark && tt > 2.4f && tt < 3.3f) {
                for (int i = 0; i < 3; i++) {
                    s.emit(ParticleTypes.f_123783_,
                            twin.m_82520_(rnd(entity.f_19797_, i, 0) * 0.5 - 0.25, 0.0,
                                    rnd(entity.f_19797_, i, 1) * 0.5 - 0.25), 0.0, -0.05, 0.0);
                }
                s.emit(ParticleTypes.f_123755_, twin, 0.0, 0.03, 0.0);
            }
            float a = win(tt, 2.4f, 3.3f, 0.1f, 0.3f);
            if (a > 0.0f) s.bill(T_GLOW, book, 0.9f, s.col, 0.5f * a);
        }
    }

    /** Attack — charge at the staff tip, then a bolt flies tip → chest and bursts there. */
    private static void attack(Scene s, SpellMasterEntity entity, float t) {
        Vec3 tip = s.staffTip, chest = s.chest;
        // the charge at the tip
        float a = win(t, 0.55f, 1.00f, 0.3f, 0.02f);
        if (a > 0.0f) {
            // e grows the charge glow and core over 0.4 s, starting at 0.55 s.
            float e = Math.min(1.0f, (t - 0.55f) / 0.40f);
            s.bill(T_GLOW, tip, 0.3f + 0.5f * e + 0.05f * (float) Math.sin(t * 30f), ARCANE, 1.2f * a);
            s.bill(T_CORE, tip, 0.25f * e, new float[]{1.0f, 1.0f, 1.0f}, a);
            for (int i = 0; i < 12; i++) {
                // Each of the 12 stars cycles every 0.3 s, offset by 1/12 of a cycle. The double
                // modulo keeps p in [0, 1), and each star moves from 0.5 blocks out to the tip
                // while it brightens.
                float p = ((((t - 0.55f) / 0.3f + i / 12.0f) % 1f) + 1f) % 1f;
                Vec3 dir = new Vec3(rnd(4, i, 0) * 2 - 1, rnd(4, i, 1) * 2 - 1,
                        rnd(4, i, 2) * 2 - 1).m_82541_();
                s.bill(T_STAR, tip.m_82549_(dir.m_82490_(0.5 * (1 - p))), 0.08f, mix(ARCANE, 0.4f), a * p);
            }
        }
        float a2 = pulse(t, 1.00f, 0.25f); // the release flash at the tip
        if (a2 > 0.0f) s.bill(T_GLOW, tip, 1.0f, mix(ARCANE, 0.4f), a2 * 1.3f);
        // the bolt: glow body + bright core + glowing head, streaking to the chest
        float f = (t - 1.00f) / 0.22f;
        // The bolt travels for 0.22 s starting at 1.00 s. At f = 0.5 the head is halfway and the
        // tail is at 0.15; the tail stays at the tip until f passes 0.35.
        if (f >= 0 && f <= 1) {
            Vec3 head = lerp(tip, chest, f);
            Vec3 tail = lerp(tip, chest, Math.max(0f, f - 0.35f));
            s.beam(tail, head, 0.22f, ARCANE, 1.2f);
            s.beam(tail, head, 0.07f, mix(ARCANE, 0.8f), 1.0f);
            s.bill(T_GLOW, head, 0.55f, ARCANE, 1.0f);
        }
        // impact — chest glow + ring + starburst + particles
        float b = pulse(t, 1.22f, 0.55f);
        if (b > 0.0f) {
            s.bill(T_GLOW, chest, 1.8f * (1.0f - b * 0.4f), mix(ARCANE, 0.3f), b * 1.3f);
            s.bill(T_CIRCLE, chest, 0.4f + 2.0f * (float) Math.sqrt(1 - b), ARCANE, b);
            for (int k = 0; k < 24; k++) {
                Vec3 dir = new Vec3(rnd(9, k, 0) * 2 - 1, rnd(9, k, 1) * 1.3 - 0.3,
                        rnd(9, k, 2) * 2 - 1).m_82541_();
                s.bill(T_STAR, chest.m_82549_(dir.m_82490_((1.0f - b) * 1.1)), 0.14f, mix(ARCANE, 0.4f), b);
            }
        }
        // The impact particles are guarded by fireEffectOnce(0) once t passes 1.22 s, the same
        // moment the impact pulse begins.
        if (t >= 1.22f && entity.fireEffectOnce(0)) {
            for (int i = 0; i < 12; i++) {
                s.emit(ParticleTypes.f_123755_, chest.m_82520_(rnd(5, i, 0) - 0.5,
                        rnd(5, i, 1) - 0.5, rnd(5, i, 2) - 0.5), 0.0, 0.05, 0.0);
            }
        }
    }

    /** Anger — sparks at the hand, a blast between face and grimoire, steam over the head, then a stomp. */
    private static void anger(Scene s, SpellMasterEntity entity, float t, boolean spark) {
        Vec3 hand = s.hand, head = s.head, grim = s.grimoire;
        float g = win(t, 0.75f, 1.10f, 0.05f, 0.02f);
        if (g > 0.0f) {
            for (int i = 0; i < 5; i++) {
                Vec3 p = hand.m_82520_((rnd(entity.f_19797_, i, 0) - 0.5) * 0.24,
                        (rnd(entity.f_19797_, i, 1) - 0.5) * 0.24, (rnd(entity.f_19797_, i, 2) - 0.5) * 0.24);
                s.bill(T_STAR, p, 0.1f, new float[]{1.0f, 0.85f, 0.4f}, g);
            }
        }
        // The face point is the head plus a yaw-rotated offset, and the blast anchor sits halfway
        // between it and the grimoire.
        Vec3 face = head.m_82549_(s.local(0.0, 0.2, -0.45));
        Vec3 anchor = lerp(face, grim, 0.5);
        float a = pulse(t, 1.12f, 0.30f);
        if (a > 0.0f) {
            s.bill(T_GLOW, anchor, 2.0f, new float[]{1.0f, 0.6f, 0.2f}, a * 1.6f);
            s.bill(T_CORE, anchor, 0.6f, new float[]{1.0f, 1.0f, 0.8f}, a);
        }
        if (t >= 1.12f && entity.fireEffectOnce(0)) {
            for (int i = 0; i < 16; i++) {
                s.emit(ParticleTypes.f_123755_, anchor.m_82520_(
                        (rnd(11, i, 0) - 0.5) * 0.7, (rnd(11, i, 1) - 0.5) * 0.5,
                        (rnd(11, i, 2) - 0.5) * 0.7), 0.0, 0.03, 0.0);
            }
        }
        // While t is between 1.15 and 1.90, each spark tick puffs a particle at the face.
        if (spark && t > 1.15f && t < 1.90f) {
            s.emit(ParticleTypes.f_123762_, face, 0.0, 0.04, 0.0);
        }
        // red puffs rising from both sides of the head
        if (t >= 1.95f && t <= 2.95f) {
            for (int side = -1; side <= 1; side += 2) {
                for (int i = 0; i < 4; i++) {
                    // Four puffs per side each cycle every 0.35 s, a quarter cycle apart. Each
                    // grows from 0.35 to 0.75 in size while it fades.
                    float p = ((((t - 1.95f) / 0.35f + i / 4.0f) % 1f) + 1f) % 1f;
                    Vec3 q = head.m_82549_(s.local(side * 0.3, 0.55 + p * 0.5, 0.05));
                    s.bill(T_GLOW, q, 0.35f + 0.4f * p, new float[]{1.0f, 0.3f, 0.2f}, 1.3f * (1.0f - p));
                }
            }
        }
        // The stomp uses effect bit 1 while the blast uses bit 0, so each burst has its own
        // once-guard.
        stomp(s, entity, t, 2.45f, 1);
    }

    /** A dust ring and puff at the right foot; the particles fire once per effect bit {@code dir}. */
    private static void stomp(Scene s, SpellMasterEntity entity, float t, float t0, int dir) {
        float sp = pulse(t, t0, 0.5f);
        // The foot point keeps only the leg's horizontal position and places it at y 0.02 on the
        // entity's base plane.
        Vec3 foot = new Vec3(s.leg.f_82479_, 0.02, s.leg.f_82481_);
        if (sp > 0.0f) {
            float[] dust = new float[]{0.6f, 0.55f, 0.5f};
            s.flat(T_CIRCLE, foot, 0.2f + 1.2f * (float) Math.pow(1 - sp, 0.6), 0.0f, dust, sp);
            s.bill(T_GLOW, foot.m_82520_(0, 0.15, 0), 0.9f, new float[]{0.5f, 0.45f, 0.4f}, sp * 0.8f);
        }
        if (t >= t0 && entity.fireEffectOnce(dir)) {
            for (int i = 0; i < 8; i++) {
                // Eight particles at 45° steps sit 0.3 blocks out, with an outward velocity of
                // 0.05 and a slight upward drift.
                double a = i * Math.PI / 4;
                s.emit(ParticleTypes.f_123759_, foot.m_82520_(Math.cos(a) * 0.3, 0.05, Math.sin(a) * 0.3),
                        Math.cos(a) * 0.05, 0.02, Math.sin(a) * 0.05);
            }
        }
    }

    /** Warrior reflex — a steel glow at the staff tip and two stomps. */
    private static void warriorReflex(Scene s, SpellMasterEntity entity, float t, boolean spark) {
        if (t >= 0.6f && t <= 2.15f) {
            s.bill(T_GLOW, s.staffTip, 0.35f, STEEL, 0.6f);
            if (spark) {
                s.emit(ParticleTypes.f_123797_, s.staffTip, 0.0, 0.0, 0.0);
            }
        }
        // The two stomps, at 0.95 and 1.85 s, pass separate bits 1 and 2, so each has its own
        // once-guard.
        stomp(s, entity, t, 0.95f, 1);
        stomp(s, entity, t, 1.85f, 2);
    }

    /** Prank — a wavy arcane beam from the staff tip to the target with sparks around it. */
    private static void prank(Scene s, SpellMasterEntity entity, float t, boolean spark) {
        Vec3 tip = s.staffTip;
        Vec3 target = s.chest;
        float g = win(t, 0.55f, 3.45f, 0.2f, 0.08f);
        if (g > 0.0f) s.bill(T_GLOW, tip, 0.45f + 0.05f * (float) Math.sin(t * 20.0f), ARCANE, g);
        float l = win(t, 0.75f, 3.45f, 0.1f, 0.1f);
        if (l > 0.0f) {
            Vec3 prev = tip;
            // The beam is drawn as ten straight segments. bend = sin(πx) is zero at x = 0 and 1,
            // so the wave leaves both ends pinned to the tip and the target and is widest in the
            // middle.
            for (int i = 1; i <= 10; i++) {
                double x = i / 10.0;
                double bend = Math.sin(Math.PI * x);
                Vec3 q = lerp(tip, target, x).m_82520_(0, 0.25 * bend * Math.sin(t * 9.0f + x * 6.0), 0)
                        .m_82549_(s.right.m_82490_(0.15 * bend * Math.sin(t * 7.0f + x * 9.0)));
                s.beam(prev, q, 0.14f, ARCANE, 0.9f * l);
                prev = q;
            }
            s.bill(T_GLOW, target, 1.6f, ARCANE, 0.55f * l);
            for (int i = 0; i < 8; i++) {
                double ang = t * 3.0f + i * 0.785;
                s.bill(T_STAR, target.m_82520_(Math.cos(ang) * 0.6, 0.5 * Math.sin(t * 2.0f + i),
                        Math.sin(ang) * 0.6), 0.12f, mix(ARCANE, 0.5f), l);
            }
            if (spark) {
                s.emit(ParticleTypes.f_123771_, target, 0.0, 0.05, 0.0);
            }
        }
        // A closing flash appears at the target from 3.4 s, as the link fades out.
        float f = pulse(t, 3.4f, 0.4f);
        if (f > 0.0f) s.bill(T_GLOW, target, 1.4f, mix(ARCANE, 0.4f), f);
    }

    /** Grimoire — runes orbit the open grimoire, a flash, then particles at the beard. */
    private static void grimoire(Scene s, SpellMasterEntity entity, float t, boolean spark) {
        Vec3 bk = s.grimoire;
        float g = win(t, 0.65f, 2.2f, 0.3f, 0.15f);
        if (g > 0.0f) {
            s.bill(T_GLOW, bk, 0.9f, GRIMOIRE, 0.45f * g);
            for (int i = 0; i < 6; i++) {
                double ang = t * 2.2 + i * 1.047;
                Vec3 q = bk.m_82520_(Math.cos(ang) * 0.45, 0.12 * Math.sin(t * 3.0f + i), Math.sin(ang) * 0.45);
                s.bill(T_RUNE + i % 4, q, 0.18f, mix(GRIMOIRE, 0.3f), g);
            }
            // While the runes orbit, each spark tick drops a particle from 0.4 blocks above the
            // grimoire, moving downward.
            if (spark) {
                s.emit(ParticleTypes.f_123809_, bk.m_82520_(0, 0.4, 0), 0.0, -0.4, 0.0);
            }
        }
        float f = pulse(t, 2.3f, 0.35f);
        if (f > 0.0f) s.bill(T_GLOW, bk, 1.0f, new float[]{1.0f, 1.0f, 1.0f}, 0.7f * f);
        // Once t passes 3.3 s, the beard burst is guarded by fireEffectOnce(0). The beard point is
        // a yaw-rotated offset from the head.
        if (t >= 3.3f && entity.fireEffectOnce(0)) {
            Vec3 beard = s.head.m_82549_(s.local(0.0, -0.45, -0.5));
            for (int i = 0; i < 10; i++) {
                s.emit(ParticleTypes.f_123790_, beard, (rnd(5, i, 0) - 0.5) * 0.2, rnd(5, i, 1) * 0.1,
                        (rnd(5, i, 2) - 0.5) * 0.2);
            }
            s.emit(ParticleTypes.f_123759_, beard, 0.0, 0.02, 0.0);
        }
    }

    // ─── shared world-space FX helpers ───────────────────────────────────────

    /** A glow pool at the target's feet (optionally with a spinning ring), a halo toward
     *  the camera and rising motes, all over [a,b] scene seconds. */
    private static void aura(Scene s, float t, Vec3 anchor, float a, float b, float str, int seed, int motes, float riseH,
                             boolean forge) {
        // Everything in the aura shares this one window, with a 0.15 s fade-in and a 0.35 s
        // fade-out.
        float w = win(t, a, b, 0.15f, 0.35f);
        if (w <= 0.0f) return;
        Vec3 cam = s.camera;                            // == origin-relative camera
        Vec3 flat = new Vec3(cam.f_82479_ - anchor.f_82479_, 0, cam.f_82481_ - anchor.f_82481_);
        // The halo is pushed 0.45 blocks horizontally toward the camera. If the camera is straight
        // above, that direction is near zero and the halo stays at the anchor.
        Vec3 halo = (flat.m_82556_() > 1e-6)
                ? anchor.m_82549_(flat.m_82541_().m_82490_(0.45)) // chest, toward camera
                : anchor;
        // feet keeps the anchor's x and z but takes feetY: the target's base height, or 0 when
        // there is no target.
        Vec3 feet = new Vec3(anchor.f_82479_, s.feetY, anchor.f_82481_);
        if (forge) {
            s.flat(T_CIRCLE, feet.m_82520_(0, 0.02, 0), 0.9f * str, t * 40f, s.col, w * 0.9f);
        }
        s.flat(T_GLOW, feet.m_82520_(0, 0.01, 0), 1.2f * str, 0f, s.col, w * 0.8f);
        s.bill(T_GLOW, halo, 1.7f * str, s.col, w * 0.5f * str);
        for (int i = 0; i < motes; i++) {
            double ang = rnd(seed, i, 1) * Math.PI * 2;
            // The motes sit on a ring of radius 0.4 to 0.8 blocks around the anchor.
            double rad = (0.25 + 0.25 * rnd(seed, i, 2)) * 1.6;
            // Each mote repeats its rise every 0.9 s, offset by a fixed phase so they do not move
            // together. The alpha sin(πp) fades each mote at the bottom and the top.
            float p = (((t - a) / 0.9f + rnd(seed, i, 0)) % 1 + 1) % 1;
            Vec3 m = new Vec3(anchor.f_82479_ + Math.cos(ang) * rad, s.feetY + 0.05 + p * riseH,
                    anchor.f_82481_ + Math.sin(ang) * rad);
            s.bill(T_STAR, m, 0.17f, mix(s.col, 0.5f), w * (float) Math.sin(Math.PI * p));
        }
    }

    /** Particles flying along an arc from {@code from} to {@code to}, each starting at a
     *  random time in [a,b]; {@code texture} T_RUNE picks a rune variant per particle. */
    private static void particlesTo(Scene s, float t, Vec3 from, Vec3 to, int count,
                                    float a, float b, float dur, int seed, float size, float height,
                                    float spread, int texture, float spin) {
        for (int i = 0; i < count; i++) {
            // Each particle's start time is fixed per index: cp = a + (b − a)·rnd. For example,
            // with a 1.58, b 1.95 and rnd 0.5, it starts at 1.765 s and lands dur seconds later.
            float cp = a + (b - a) * rnd(seed, i, 0);
            float p = (t - cp) / dur;
            if (p < 0 || p > 1) continue;
            // arc = sin(πp) is 0 at both ends, so the lift, spread and spin all vanish at from and
            // to, and the path bulges in the middle.
            double arc = Math.sin(Math.PI * p);
            Vec3 pos = lerp(from, to, p).m_82520_(0, arc * height * (0.5 + 0.7 * rnd(seed, i, 4)), 0)
                    .m_82520_((rnd(seed, i, 1) * 2 - 1) * spread * arc,
                            (rnd(seed, i, 2) * 1.5 - 0.5) * spread * arc,
                            (rnd(seed, i, 3) * 2 - 1) * spread * arc);
            // With spin > 0, a helical offset of radius up to 0.45 blocks winds around the path.
            if (spin > 0) {
                double ang = p * spin + i;
                double rad = 0.45 * arc;
                pos = pos.m_82520_(Math.cos(ang) * rad, 0.3 * Math.sin(ang * 1.3) * rad, Math.sin(ang) * rad);
            }
            float fade = p < 0.77f ? (float) Math.sin(Math.PI * 0.5 * Math.min(1.0, p * 1.3)) : 1.0f;
            // The size shrinks from 1.1 to 0.7 times size as p goes from 0 to 1. A texture of
            // T_RUNE cycles through the four rune slots by index.
            s.bill(texture == T_RUNE ? T_RUNE + i % 4 : texture, pos,
                    size * (1.1f - 0.4f * p), mix(s.col, 0.45f), fade);
        }
    }

    // ── shared math ───────────────────────────────────────────────────────────

    /** 0 outside [a,b]; ramps up over {@code fadeIn} and down over {@code fadeOut}. */
    private static float win(float t, float a, float b, float fadeIn, float fadeOut) {
        if (t < a || t > b) return 0.0f;
        float up = fadeIn > 0 ? (t - a) / fadeIn : 1.0f;
        float down = fadeOut > 0 ? (b - t) / fadeOut : 1.0f;
        // For example, with a 1.0, b 3.7, fadeIn 0.2 and fadeOut 0.3, at t = 3.6 the result is
        // min(2.6/0.2, 0.1/0.3) ≈ 0.33. A zero fade length means no ramp on that side.
        return Math.min(1.0f, Math.min(up, down));
    }

    /** A one-shot flash: peaks at {@code a}, decays to 0 over {@code duration}. */
    private static float pulse(float t, float a, float duration) {
        // For example, with a 1.2 and duration 0.55, at t = 1.475 p is 0.5 and the result is (1 −
        // 0.5)² = 0.25; at t = a the value is 1.
        float p = (t - a) / duration;
        if (p < 0 || p > 1) return 0.0f;
        float e = 1.0f - p;
        return e * e;
    }

    /** Lerp a color toward white by {@code amount}. */
    private static float[] mix(float[] c, float amount) {
        // For example, ARCANE (0.72, 0.36, 1.00) mixed by 0.5 gives (0.86, 0.68, 1.00). An amount
        // of 0 keeps the color, and 1 gives white.
        return new float[]{c[0] + (1 - c[0]) * amount, c[1] + (1 - c[1]) * amount, c[2] + (1 - c[2]) * amount};
    }

    /**
     * t = 0 gives a and t = 1 gives b; values outside 0 to 1 extend the line beyond them.
     */
    private static Vec3 lerp(Vec3 a, Vec3 b, double t) {
        return a.m_82549_(b.m_82546_(a).m_82490_(t));
    }

    /** Stateless per-index float in [0,1) — a stable hash, no RNG state. */
    private static float rnd(int seed, int i, int k) {
        // The same seed, index and channel always give the same value, so sparks keep their
        // positions and timings from frame to frame. Different k values give separate channels for
        // one particle.
        int n = seed * 73856093 ^ i * 19349663 ^ k * 83492791;
        n ^= n >>> 13;
        n *= 1540483477;
        n ^= n >>> 15;
        // The low 24 bits divided by 2^24 give a value in [0, 1) that never reaches 1.
        return (n & 0xFFFFFF) / (float) 0x1000000;
    }

    /** One scene's rendering context: bone anchors relative to the entity, the billboard
     *  basis, and a per-texture quad batch flushed once. */
    private static final class Scene {
        /**
         * The base color of the scene; mix brightens it toward white for cores and sparks.
         */
        final float[] col;
        /**
         * Every quad's alpha is multiplied by gain in add.
         */
        final float gain;
        final Vec3 book;       // transmute book anchor
        final Vec3 chest;      // target chest (or a point in front if there is no target)
        final Vec3 staff;      // staff anchor
        final Vec3 camera;     // camera position, origin-relative
        final Vec3 right, up;  // billboard basis (camera-facing plane)
        final Vec3 fusionBook; // fusion double anchor
        final Vec3 staffTip;   // staff tip
        final Vec3 hand;       // right hand
        final Vec3 head;       // head
        final Vec3 grimoire;   // held grimoire
        final Vec3 leg;        // right leg
        /**
         * origin is the entity's interpolated position. The anchors are relative to it, and emit
         * adds it back to get world coordinates.
         */
        private final Vec3 origin;
        private final Level level;
        /**
         * feetY is the target's base height relative to origin.
         */
        final double feetY;
        private final float entityYaw;
        // per-texture quad batches: 4 corners xyz + rgb per quad
        private final List<float[]>[] quads = new List[TEXTURES.length];

        /**
         * A Scene is built once per frame and dropped after flush. All anchors are fixed at
         * construction, so every choreography reads the same pose.
         */
        Scene(SpellMasterEntity entity, GeoModel<SpellMasterEntity> model, float partialTick, Vec3 origin,
              float entityYaw, float[] col, float gain, int targetId) {
            this.col = col;
            this.gain = gain;
            this.entityYaw = entityYaw;
            this.origin = origin;
            this.level = entity.m_9236_();
            // Tracked bone positions, or yaw-rotated rest offsets when a bone is not tracked.
            this.book = bonePosition(model, BOOK_BONE, local(0, 3.1, -0.15));
            this.staff = bonePosition(model, STAFF_BONE, local(0.7, 0.00, -0.55));
            this.fusionBook = bonePosition(model, FUSION_BOOK_BONE, local(0, 2.8, -0.7));
            this.staffTip = bonePosition(model, STAFF_TIP_BONE, local(-0.45, 2.3, -0.4));
            this.hand = bonePosition(model, HAND_BONE, local(-0.62, 0.8, -0.1));
            this.head = bonePosition(model, HEAD_BONE, local(0.0, 1.7, -0.06));
            this.grimoire = bonePosition(model, GRIMOIRE_BONE, local(0.65, 0.75, 0));
            this.leg = bonePosition(model, LEG_BONE, local(-0.22, 0.75, 0));
            Entity target = entity.m_9236_().m_6815_(targetId);
            if (target != null) {
                Vec3 offset = target.m_20318_(partialTick).m_82546_(origin);
                // The chest point is 55% of the target's height above its position, relative to
                // origin; for example, a target 1.8 tall gives a lift of 0.99.
                this.chest = offset.m_82520_(0, target.m_20206_() * 0.55, 0);
                this.feetY = offset.f_82480_;
            } else { // fallback: in front, around chest height
                this.chest = local(0, 1.15, -2.9);
                this.feetY = 0.0;
            }
            Minecraft mc = Minecraft.m_91087_();
            // The camera position is made relative to origin to match the anchors, which beam,
            // column and aura compare it against.
            this.camera = mc.f_91063_.m_109153_().m_90583_().m_82546_(origin);
            // right and up are the camera rotation applied to the x and y axes, so quads built
            // from them face the view.
            Quaternionf rot = mc.m_91290_().m_253208_();
            Vector3f r = new Vector3f(1, 0, 0).rotate(rot);
            Vector3f u = new Vector3f(0, 1, 0).rotate(rot);
            this.right = new Vec3(r.x(), r.y(), r.z());
            this.up = new Vec3(u.x(), u.y(), u.z());
        }

        /** Entity-local offset (y-up) rotated by the body yaw. */
        Vec3 local(double x, double y, double z) {
            // For example, with a body yaw of 180 the rotation angle is 0 and the offset is
            // unchanged.
            return new Vec3(x, y, z).m_82524_((float) Math.toRadians(180.0F - entityYaw));
        }

        private static Vec3 bonePosition(GeoModel<SpellMasterEntity> model, String name, Vec3 fallback) {
            GeoBone bone = model.getBone(name).orElse(null);
            // A bone is used only when it exists and tracks matrices; otherwise the fallback is
            // returned.
            Vector3d p = bone != null && bone.isTrackingMatrices() ? bone.getLocalPosition() : null;
            return p != null ? new Vec3(p.x, p.y, p.z) : fallback;
        }

        /** A client-local particle at an origin-relative point. */
        void emit(ParticleOptions type, Vec3 rig, double vx, double vy, double vz) {
            // Particles go to the entity's level at world coordinates rebuilt as origin plus the
            // anchor.
            level.m_7106_(type, origin.f_82479_ + rig.f_82479_, origin.f_82480_ + rig.f_82480_,
                    origin.f_82481_ + rig.f_82481_, vx, vy, vz);
        }

        private void add(int tex, Vec3 c0, Vec3 c1, Vec3 c2, Vec3 c3, float[] color, float alpha) {
            // Alpha is folded into brightness: g = alpha × gain, clamped to [0, 4]. For example,
            // alpha 0.5 with gain 1.8 gives 0.9, and each channel is then scaled by g and capped
            // at 1. The vertices carry full alpha, so a fade shows only as a darker color.
            float g = Mth.m_14036_(alpha * gain, 0.0f, 4.0f);
            // Quads that would be nearly black are dropped before anything is stored.
            if (g <= 0.004f) return;
            // Batches are created lazily; textures that are never used stay null and are skipped
            // in flush.
            if (quads[tex] == null) quads[tex] = new ArrayList<>();
            quads[tex].add(new float[]{
                    (float) c0.f_82479_, (float) c0.f_82480_, (float) c0.f_82481_,
                    (float) c1.f_82479_, (float) c1.f_82480_, (float) c1.f_82481_,
                    (float) c2.f_82479_, (float) c2.f_82480_, (float) c2.f_82481_,
                    (float) c3.f_82479_, (float) c3.f_82480_, (float) c3.f_82481_,
                    Math.min(1.0f, color[0] * g), Math.min(1.0f, color[1] * g), Math.min(1.0f, color[2] * g)});
        }

        /** A camera-facing quad centered at {@code center}, {@code size} tall. */
        void bill(int tex, Vec3 center, float size, float[] color, float alpha) {
            // Offsetting by half the size along each basis vector gives a square that is size
            // blocks across.
            Vec3 x = right.m_82490_(size / 2.0f), y = up.m_82490_(size / 2.0f);
            add(tex, center.m_82546_(x).m_82549_(y), center.m_82549_(x).m_82549_(y),
                    center.m_82549_(x).m_82546_(y), center.m_82546_(x).m_82546_(y), color, alpha);
        }

        /** A horizontal quad ({@code rotDegrees} about up). */
        void flat(int tex, Vec3 center, float radius, float rotDegrees, float[] color, float alpha) {
            Vec3[] c = new Vec3[4];
            double rot = Math.toRadians(rotDegrees);
            // The corners sit radius·√2 out at 45°, 135°, 225° and 315° plus the rotation, making
            // a square with sides of 2·radius; radius 1.75, for example, gives 3.5.
            double s = radius * Math.sqrt(2);
            for (int i = 0; i < 4; i++) {
                double a = rot + Math.PI / 4 + i * Math.PI / 2;
                c[i] = center.m_82520_(Math.cos(a) * s, 0, Math.sin(a) * s);
            }
            add(tex, c[0], c[1], c[2], c[3], color, alpha);
        }

        /** A beam quad from {@code a} to {@code b}, turned to face the camera. */
        void beam(Vec3 a, Vec3 b, float width, float[] color, float alpha) {
            Vec3 mid = lerp(a, b, 0.5);
            // The cross product of the beam direction and the direction to the camera is
            // perpendicular to both, so the quad faces the camera. When the two are parallel the
            // product is near zero and right is used instead.
            Vec3 side = b.m_82546_(a).m_82537_(camera.m_82546_(mid));
            side = side.m_82556_() > 1e-9 ? side.m_82541_().m_82490_(width / 2.0f)
                    : right.m_82490_(width / 2.0f);
            add(T_BEAM, a.m_82546_(side), a.m_82549_(side), b.m_82549_(side), b.m_82546_(side), color, alpha);
        }

        /** A vertical column quad from {@code base} upward. */
        void column(Vec3 base, float height, float width, float[] color, float alpha) {
            // face the camera along the ground, so the column always reads as a column
            Vec3 camFlat = new Vec3(camera.f_82479_ - base.f_82479_, 0, camera.f_82481_ - base.f_82481_);
            // The side vector is the horizontal camera direction turned 90° and scaled to width,
            // so the column is 2 × width wide and stays upright.
            Vec3 side = camFlat.m_82556_() > 1e-9
                    ? new Vec3(-camFlat.f_82481_, 0, camFlat.f_82479_).m_82541_().m_82490_(width)
                    : right.m_82490_(width);
            Vec3 top = base.m_82520_(0, height, 0);
            add(T_COLUMN, base.m_82546_(side), base.m_82549_(side), top.m_82549_(side), top.m_82546_(side), color, alpha);
        }

        void flush(PoseStack poseStack, MultiBufferSource buffers) {
            // Both matrices come from the current pose, so every queued origin-relative coordinate
            // is transformed by the entity's render pose.
            Matrix4f m = poseStack.m_85850_().m_252922_();
            Matrix3f n = poseStack.m_85850_().m_252943_();
            // One buffer is requested per used texture, in slot order, and every quad for that
            // texture is written to it.
            for (int tex = 0; tex < TEXTURES.length; tex++) {
                if (quads[tex] == null) continue;
                VertexConsumer vc = buffers.m_6299_(RenderType.m_110488_(TEXTURES[tex]));
                for (float[] q : quads[tex]) {
                    // Colors were capped at 1 in add, so these values stay within 0 to 255.
                    int r = (int) (q[12] * 255), g = (int) (q[13] * 255), b = (int) (q[14] * 255);
                    vertex(vc, m, n, q, 0, 0, 0, r, g, b);
                    vertex(vc, m, n, q, 1, 1, 0, r, g, b);
                    vertex(vc, m, n, q, 2, 1, 1, r, g, b);
                    vertex(vc, m, n, q, 3, 0, 1, r, g, b);
                    vertex(vc, m, n, q, 3, 0, 1, r, g, b); // back face
                    vertex(vc, m, n, q, 2, 1, 1, r, g, b);
                    vertex(vc, m, n, q, 1, 1, 0, r, g, b);
                    vertex(vc, m, n, q, 0, 0, 0, r, g, b);
                }
            }
        }

        private static void vertex(VertexConsumer vc, Matrix4f m, Matrix3f n, float[] q,
                                   int i, float u, float v, int r, int g, int b) {
            // Each vertex gets full alpha, the fixed overlay and light values, and an upward
            // normal transformed by n.
            vc.m_252986_(m, q[i * 3], q[i * 3 + 1], q[i * 3 + 2])
                    .m_6122_(r, g, b, 255).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(15728880).m_252939_(n, 0.0f, 1.0f, 0.0f).m_5752_();
        }
    }
}
