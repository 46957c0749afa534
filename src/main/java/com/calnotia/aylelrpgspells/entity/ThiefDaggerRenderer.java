/*
 * Draws a thrown dagger each frame: a cyan chain from the owner's attachment point through up to
 * four chained living entities to the blade's pommel, cyan-to-violet threads to up to three linked
 * anchored daggers while in a web, and then the blade model. The render method computes one origin
 * from partialTick and asks pose for the blade's tip and direction. It subtracts that origin from
 * every world point before drawing, because the pose stack is already placed at the entity. thread
 * and webThread build sagging polylines from ribbon quads emitted through vertex. clientTick runs
 * apart from rendering and spawns sparks; it keeps clientWebEnds and clientWasInWeb on the dagger
 * so a release burst plays exactly once when the web ends.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.client.ClientPacketHandlers;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders a thrown dagger in its current state, plus the glowing chain linking it
 * to its owner's hand and any crystal-thread between anchored daggers. The blade is
 * the shared effect model; all beams are unlit ribbons whose brightness follows a
 * continuous sine wave along the span.
 */
@OnlyIn(Dist.CLIENT)
public class ThiefDaggerRenderer extends EntityRenderer<ThiefDaggerEntity> {

    /**
     * Handed to WanderingNoteRenderer.renderEffectModel as the blade model.
     */
    public static final ResourceLocation DAGGER_MODEL = ResourceLocation.fromNamespaceAndPath(
            "aylelrpgspells", "effect/thief_dagger");

    /** Scale applied to the effect model. */
    private static final float SIZE = 0.6f;
    /** Blade half-length along the flight axis. */
    private static final double HALF = 0.31;
    /** Cyan core colour. */
    private static final float R = 0.42f, G = 0.86f, B = 1.0f;
    /** Violet colour blended along the crystal threads. */
    private static final float VR = 0.72f, VG = 0.45f, VB = 1.0f;

    public ThiefDaggerRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /** Distance-cull only: render within 64 blocks of the camera regardless of the frustum. */
    @Override
    public boolean m_5523_(ThiefDaggerEntity dagger, Frustum frustum, double camX, double camY, double camZ) {
        // The squared value is compared with 64 * 64 = 4096 and the frustum is ignored. A dagger
        // outside the view is still rendered, so its chain can still appear when the chain reaches
        // into view.
        return dagger.m_20275_(camX, camY, camZ) < 64.0 * 64.0;
    }

    @Override
    public void m_7392_(ThiefDaggerEntity dagger, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight) {
        // Blended from the previous-tick fields and the current position by partialTick, the same
        // way pose does it, so subtracting origin from a world point gives its offset from the
        // pose stack.
        Vec3 origin = new Vec3(
                Mth.m_14139_(partialTick, dagger.f_19854_, dagger.m_20185_()),
                Mth.m_14139_(partialTick, dagger.f_19855_, dagger.m_20186_()),
                Mth.m_14139_(partialTick, dagger.f_19856_, dagger.m_20189_()));
        Entity owner = dagger.m_19749_();
        // With no owner, hand is null; that skips the whole chain, and in pose it stops state 2
        // from pointing away from the hand.
        Vec3 hand = owner != null ? handPoint(owner, partialTick) : null;
        // Ticks plus the fraction, e.g. tick 40 at partialTick 0.25 gives 40.25; spin and the
        // brightness waves use it, so they move smoothly between ticks.
        float age = dagger.f_19797_ + partialTick;
        byte state = dagger.getState();
        // One shared pose (tip and direction), also used as the web endpoint for this dagger.
        Vec3[] pose = pose(dagger, partialTick, hand);
        Vec3 tip = pose[0];
        Vec3 dir = pose[1];
        // States 0 and 2 spin the blade around its flight axis; other states hold it still.
        float roll = (state == 0 || state == 2)
                ? age * 0.9f : 0f;
        // Pommel end for the hand chain.
        Vec3 pommel = tip.m_82546_(dir.m_82490_(2 * HALF));
        boolean web = dagger.isInWeb() && dagger.isAnchored();

        // Pushed here and popped just before the base-class call, so no pose change made below
        // reaches the base renderer.
        poseStack.m_85836_();

        // 1) Chain: hand -> each chained living entity in turn -> the dagger's pommel.
        if (hand != null && !hiddenOwner(owner)) {
            Vec3 from = hand;
            // Chain slots are read in order; the first negative id ends the chain. An id that
            // resolves to a missing or dead entity is only skipped, and the chain then runs from
            // the last drawn point to the next link. Each link point is at 60% of that entity's
            // height.
            for (int i = 0; i < 4; i++) {
                int id = dagger.getChainId(i);
                if (id < 0) break;
                Entity link = dagger.m_9236_().m_6815_(id);
                if (!(link instanceof LivingEntity living) || !living.m_6084_()) continue;
                Vec3 p = new Vec3(
                        Mth.m_14139_(partialTick, living.f_19854_, living.m_20185_()),
                        Mth.m_14139_(partialTick, living.f_19855_, living.m_20186_()) + living.m_20206_() * 0.6,
                        Mth.m_14139_(partialTick, living.f_19856_, living.m_20189_()));
                // The phase offset i * 3 keeps adjacent segments from pulsing in step; a returning
                // dagger (state 2) draws them at half brightness.
                thread(poseStack, buffers, from.m_82546_(origin), p.m_82546_(origin),
                        age + i * 3f, state == 2 ? 0.5f : 1.0f);
                from = p;
            }
            // Last segment ends at the dagger's pommel.
            float k = state == 2 ? 0.5f
                    : state == 0 ? 0.8f : 1.0f;
            thread(poseStack, buffers, from.m_82546_(origin), pommel.m_82546_(origin), age, k);
        }

        // 2) Crystal-thread: blade centre -> each linked anchored dagger's blade centre.
        if (web && owner != null && !hiddenOwner(owner)) {
            Vec3 center = tip.m_82546_(dir.m_82490_(HALF));
            for (int i = 0; i < 3; i++) {
                int id = dagger.getLinkId(i);
                // Unlike chain slots, an empty link slot uses continue, so a later slot is still
                // drawn when an earlier one is empty.
                if (id < 0) continue;
                if (!(dagger.m_9236_().m_6815_(id) instanceof ThiefDaggerEntity other) || !other.isAnchored()) continue;
                // The linked dagger's pose is taken with no hand, so a linked dagger in state 2
                // falls back to its velocity; its centre is then found exactly as this dagger's
                // is.
                Vec3[] otherPose = pose(other, partialTick, null);
                Vec3 otherCenter = otherPose[0].m_82546_(otherPose[1].m_82490_(HALF));
                webThread(poseStack, buffers, center.m_82546_(origin), otherCenter.m_82546_(origin),
                        age + i * 5f);
            }
        }

        // 3) The blade model, centred on the blade and aligned with the direction.
        Vec3 center = tip.m_82546_(dir.m_82490_(HALF)).m_82546_(origin);
        poseStack.m_85836_();
        poseStack.m_85837_(center.f_82479_, center.f_82480_, center.f_82481_);
        // Turns the model's X axis onto dir; the roll that follows then spins the blade about its
        // flight direction.
        poseStack.m_252781_(new Quaternionf().rotationTo(1f, 0f, 0f,
                (float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_));
        poseStack.m_252781_(Axis.f_252529_.m_252961_(roll)); // spin around the flight axis (radians)
        // These calls come after the alignment, so they act on model coordinates before it;
        // reordering them moves the model's pivot and orientation.
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-45f));
        poseStack.m_85841_(SIZE, SIZE, SIZE);
        poseStack.m_252880_(-0.5f, -0.5f, -0.5f);
        WanderingNoteRenderer.renderEffectModel(DAGGER_MODEL, poseStack, buffers);
        // Closes the blade's own push before the outer one is popped.
        poseStack.m_85849_();

        poseStack.m_85849_();
        super.m_7392_(dagger, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    /**
     * Blade pose: tip point and normalized direction. A dagger planted in a living host
     * (state 1) follows the host using the stored plant direction and height; state 3
     * uses the plant direction; a returning dagger (state 2) points away from the hand;
     * otherwise it points along its velocity.
     */
    private static Vec3[] pose(ThiefDaggerEntity dagger, float partialTick, Vec3 hand) {
        byte state = dagger.getState();
        Vec3 origin = new Vec3(
                Mth.m_14139_(partialTick, dagger.f_19854_, dagger.m_20185_()),
                Mth.m_14139_(partialTick, dagger.f_19855_, dagger.m_20186_()),
                Mth.m_14139_(partialTick, dagger.f_19856_, dagger.m_20189_()));
        // The host is looked up only in state 1. If the id does not resolve to a living entity, a
        // state-1 dagger falls through to the velocity branch below.
        Entity hostEntity = state == 1
                ? dagger.m_9236_().m_6815_(dagger.getHostId()) : null;
        if (hostEntity instanceof LivingEntity host) {
            Vec3 dir = plantDir(dagger);
            Vec3 hp = new Vec3(
                    Mth.m_14139_(partialTick, host.f_19854_, host.m_20185_()),
                    Mth.m_14139_(partialTick, host.f_19855_, host.m_20186_()),
                    Mth.m_14139_(partialTick, host.f_19856_, host.m_20189_()));
            // The tip is placed at host height times the plant height, e.g. 1.8 * 0.5 = 0.9 above
            // the host, then pushed 0.12 along the plant direction.
            return new Vec3[] {
                    hp.m_82520_(0.0, host.m_20206_() * dagger.getPlantHeight(), 0.0).m_82549_(dir.m_82490_(0.12)), dir };
        }
        // The blade centre sits half the dagger's height above its origin.
        Vec3 center = origin.m_82520_(0.0, dagger.m_20206_() * 0.5, 0.0);
        Vec3 dir;
        if (state == 3) {
            dir = plantDir(dagger);
        } else if (state == 2 && hand != null) {
            // Points from the hand to the dagger, so the pommel faces the owner as it returns.
            dir = center.m_82546_(hand); // Away from the hand: the pommel leads.
        } else {
            dir = dagger.m_20184_();
        }
        // A dagger with no velocity, or one sitting exactly on the hand point, gives no usable
        // direction, so +Z is used instead.
        if (dir.m_82556_() < 1e-6) dir = new Vec3(0, 0, 1);
        dir = dir.m_82541_();
        // The tip is the centre plus HALF along dir, so the callers' tip - dir * HALF recovers
        // this same centre.
        return new Vec3[] { center.m_82549_(dir.m_82490_(HALF)), dir };
    }

    /** Direction vector from the stored plant yaw and pitch (degrees). */
    private static Vec3 plantDir(ThiefDaggerEntity dagger) {
        // Degrees to radians by the factor π/180.
        double yaw = dagger.getPlantYaw() * 0.017453292F;
        double pitch = dagger.getPlantPitch() * 0.017453292F;
        // Yaw 0 and pitch 0 give (1, 0, 0), and pitch 90 gives (0, 1, 0); yaw turns from +X toward
        // +Z.
        return new Vec3(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch),
                Math.sin(yaw) * Math.cos(pitch));
    }

    /** Attachment point: in front of the camera in first person for the local player, else beside the owner's body. */
    private static Vec3 handPoint(Entity owner, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the local player in first person gets the eye-based point; every other owner, or
        // third person, uses the body-based point below.
        if (owner == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) {
            Vec3 eye = owner.m_20299_(partialTick);
            Vec3 look = owner.m_20252_(partialTick);
            Vec3 right = Vec3.m_82498_(0.0F, owner.m_5675_(partialTick) + 90.0F);
            // The point is 0.6 ahead along the look vector, 0.3 to the right and 0.3 down.
            return eye.m_82549_(look.m_82490_(0.60)).m_82549_(right.m_82490_(0.30)).m_82520_(0.0, -0.30, 0.0);
        }
        // A living owner uses its body yaw blended by partialTick; any other entity uses its plain
        // yaw.
        float bodyYaw = owner instanceof LivingEntity living
                ? Mth.m_14189_(partialTick, living.f_20884_, living.f_20883_) : owner.m_146908_();
        Vec3 right = Vec3.m_82498_(0.0F, bodyYaw + 90.0F);
        Vec3 pos = new Vec3(
                Mth.m_14139_(partialTick, owner.f_19854_, owner.m_20185_()),
                Mth.m_14139_(partialTick, owner.f_19855_, owner.m_20186_()),
                Mth.m_14139_(partialTick, owner.f_19856_, owner.m_20189_()));
        // The point is at 62% of the owner's height and 0.36 to the right of the body.
        return pos.m_82520_(0.0, owner.m_20206_() * 0.62, 0.0).m_82549_(right.m_82490_(0.36));
    }

    /**
     * True when the owner is someone other than the local player and is tracked as
     * invisible by {@link ClientPacketHandlers}; chains, threads and particles are then skipped.
     */
    private static boolean hiddenOwner(Entity owner) {
        // The local player's own chains are never hidden from themselves.
        return owner != Minecraft.m_91087_().f_91074_
                && ClientPacketHandlers.isInvisible(owner.m_20148_());
    }

    /**
     * A straight cable sagging below its midpoint, with a brightness wave travelling
     * along the span.
     */
    private static void thread(PoseStack poseStack, MultiBufferSource buffers, Vec3 a, Vec3 b,
                               float age, float k) {
        double len = a.m_82554_(b);
        // Zero-length spans are skipped, since they would only produce degenerate quads.
        if (len < 0.001) return;
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110502_());
        Matrix4f m = poseStack.m_85850_().m_252922_();
        // Two segments per block, clamped to 6–24: length 5 gives 10 segments, length 2 gives 6
        // and length 20 gives 24.
        int n = Math.max(6, Math.min(24, (int) (len * 2)));
        // The dip is 5% of the length at the midpoint, e.g. 0.5 for a 10-block cable; sin(πu) is 0
        // at both ends, so the endpoints stay exactly on a and b.
        double sag = 0.05 * len;
        float th = 0.025f; // Ribbon half-thickness.
        Vec3 prev = a;
        for (int i = 1; i <= n; i++) {
            double u = i / (double) n;
            Vec3 p = a.m_82549_(b.m_82546_(a).m_82490_(u)).m_82492_(0.0, sag * Math.sin(Math.PI * u), 0.0);
            // Travelling wave along the cable, always above 40% of k.
            float w = k * (0.40f + 0.60f * (0.5f + 0.5f * Mth.m_14031_(i * 1.3f - age * 0.7f)));
            float r = R * w, g = G * w, bl = B * w;
            // Three ribbons offset along Y, X and Z, so a thin cable shows from any viewing angle.
            ribbon(vc, m, prev, p, 0, th, 0, r, g, bl);
            ribbon(vc, m, prev, p, th, 0, 0, r, g, bl);
            ribbon(vc, m, prev, p, 0, 0, th, r, g, bl);
            prev = p;
        }
    }

    /**
     * The thread between linked daggers: a slightly sagging strand with a small
     * sideways tremble in the middle, pinned at both ends, whose colour drifts between
     * cyan and violet and whose brightness never falls below about 55%.
     */
    private static void webThread(PoseStack poseStack, MultiBufferSource buffers, Vec3 a, Vec3 b, float age) {
        double len = a.m_82554_(b);
        if (len < 0.001) return;
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110502_());
        Matrix4f m = poseStack.m_85850_().m_252922_();
        // Length 4 gives 10 segments, clamped to 8–40.
        int n = Math.max(8, Math.min(40, (int) (len * 2.5)));
        Vec3 ab = b.m_82546_(a);
        // The crossing with world up is zero for a vertical link, so X is used as the side
        // direction instead.
        Vec3 side = ab.m_82537_(new Vec3(0, 1, 0));
        side = side.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : side.m_82541_();
        float th = 0.04f; // Thicker than the chain.
        Vec3 prev = a;
        for (int i = 1; i <= n; i++) {
            double u = i / (double) n;
            // Lateral tremble, only in the middle (sin(pi*u) is 0 at both pinned ends).
            double shake = 0.035 * Math.sin(Math.PI * u) * Mth.m_14031_(age * 2.3f + i * 0.9f);
            Vec3 p = a.m_82549_(ab.m_82490_(u)).m_82549_(side.m_82490_(shake))
                    .m_82492_(0.0, 0.015 * len * Math.sin(Math.PI * u), 0.0);
            // Brightness wave; never below ~55%.
            float w = 0.55f + 0.45f * (0.5f + 0.5f * Mth.m_14031_(i * 0.8f - age * 0.9f));
            // Hue drift: the thread slowly shifts cyan->violet->cyan along its length.
            float mix = 0.5f + 0.5f * Mth.m_14031_(i * 0.35f + age * 0.25f);
            // The colour is lifted by 0.15 and capped at 1: with mix 0 and w 1, red becomes 0.42 +
            // 0.15 = 0.57 and blue 1.15 is capped to 1.
            float r = Math.min(1f, (R * (1 - mix) + VR * mix) * w + 0.15f);
            float g = Math.min(1f, (G * (1 - mix) + VG * mix) * w + 0.15f);
            float bl = Math.min(1f, (B * (1 - mix) + VB * mix) * w + 0.15f);
            ribbon(vc, m, prev, p, 0, th, 0, r, g, bl);
            ribbon(vc, m, prev, p, th, 0, 0, r, g, bl);
            ribbon(vc, m, prev, p, 0, 0, th, r, g, bl);
            prev = p;
        }
    }

    // Dust sparks in the two thread colours.
    private static final DustParticleOptions SPARK_CYAN =
            new DustParticleOptions(new Vector3f(R, G, B), 0.5f);
    private static final DustParticleOptions SPARK_VIOLET =
            new DustParticleOptions(new Vector3f(VR, VG, VB), 0.6f);

    /**
     * Client-side particles: sparks along the owner chain and along each web link while
     * in a web, and a one-shot burst along every cached web link when the dagger leaves
     * the web. Only runs within 32 blocks of the camera; purely cosmetic.
     */
    public static void clientTick(ThiefDaggerEntity dagger) {
        Minecraft mc = Minecraft.m_91087_();
        Entity camera = mc.m_91288_();
        // The 32-block limit is checked as a squared distance, 1024.
        if (camera == null || camera.m_20280_(dagger) > 32.0 * 32.0) return;
        RandomSource random = dagger.m_9236_().m_213780_();
        // Uses the current position without partialTick, because this runs once per tick, not per
        // frame.
        Vec3 center = dagger.m_20182_().m_82520_(0.0, dagger.m_20206_() * 0.5, 0.0);
        // No owner, or an invisible owner: no sparks.
        Entity owner = dagger.m_19749_();
        boolean hidden = owner == null || hiddenOwner(owner);

        // Occasional spark somewhere between the owner and the dagger.
        if (!hidden && random.m_188501_() < 0.35f) {
            // A simpler attachment point than handPoint: 62% of the owner's height with no
            // sideways or first-person offset.
            Vec3 hand = owner.m_20182_().m_82520_(0.0, owner.m_20206_() * 0.62, 0.0);
            // A random fraction in [0, 1) picks a point along the owner-to-dagger line.
            Vec3 p = hand.m_82549_(center.m_82546_(hand).m_82490_(random.m_188500_()));
            // About a quarter of these sparks use the other particle type instead of cyan dust.
            dagger.m_9236_().m_7106_(
                    random.m_188501_() < 0.25f ? ParticleTypes.f_175830_ : SPARK_CYAN,
                    p.f_82479_, p.f_82480_, p.f_82481_, 0, 0.01, 0);
        }

        // Web link endpoints are cached every tick while in the web, even when hidden,
        // so the release burst knows where each link reached.
        boolean web = dagger.isInWeb() && dagger.isAnchored();
        if (web) {
            for (int i = 0; i < 3; i++) {
                int id = dagger.getLinkId(i);
                Entity other = id < 0 ? null : dagger.m_9236_().m_6815_(id);
                if (!(other instanceof ThiefDaggerEntity link)) {
                    // Slots that no longer resolve to a dagger clear their cached end, so the
                    // release burst skips them.
                    dagger.clientWebEnds[i] = null;
                } else {
                    Vec3 end = link.m_20182_().m_82520_(0.0, link.m_20206_() * 0.5, 0.0);
                    dagger.clientWebEnds[i] = end;
                    if (!hidden) {
                        Vec3 p = center.m_82549_(end.m_82546_(center).m_82490_(random.m_188500_()));
                        float roll = random.m_188501_();
                        dagger.m_9236_().m_7106_(
                                roll < 0.2f ? ParticleTypes.f_175830_
                                        : roll < 0.5f ? SPARK_VIOLET : SPARK_CYAN,
                                p.f_82479_, p.f_82480_, p.f_82481_, 0, 0, 0);
                    }
                }
            }
            // Marks that the dagger was in a web, so the next tick outside the web fires the
            // release burst.
            dagger.clientWasInWeb = true;
        } else {
            if (dagger.clientWasInWeb) {
                // Release: each cached link bursts once, then the cache clears.
                dagger.clientWasInWeb = false;
                // The burst size is 1.5 per block, clamped to 2–30: a 10-block link gives 15
                // particles, and every third one is violet.
                for (int i = 0; i < 3; i++) {
                    Vec3 end = dagger.clientWebEnds[i];
                    dagger.clientWebEnds[i] = null;
                    // The cache is cleared even for a hidden owner, so a later release cannot
                    // reuse stale ends.
                    if (end == null || hidden) continue;
                    double len = center.m_82554_(end);
                    int count = Math.max(2, Math.min(30, (int) (len * 1.5)));
                    for (int k = 0; k < count; k++) {
                        Vec3 p = center.m_82549_(end.m_82546_(center).m_82490_(random.m_188500_()));
                        dagger.m_9236_().m_7106_(
                                k % 3 == 0 ? SPARK_VIOLET : ParticleTypes.f_175830_,
                                p.f_82479_, p.f_82480_, p.f_82481_,
                                (random.m_188500_() - 0.5) * 0.4,
                                random.m_188500_() * 0.25,
                                (random.m_188500_() - 0.5) * 0.4);
                    }
                }
            }
        }
    }

    /**
     * Emit one cable segment as a flat quad offset by (ox, oy, oz) on each side; callers
     * draw it three times, once per axis, so the cable shows volume from every angle.
     */
    private static void ribbon(VertexConsumer vc, Matrix4f m, Vec3 start, Vec3 end,
                               float ox, float oy, float oz, float r, float g, float b) {
        // Four vertices span the segment from the -offset side to the +offset side.
        vertex(vc, m, start, -ox, -oy, -oz, r, g, b);
        vertex(vc, m, end, -ox, -oy, -oz, r, g, b);
        vertex(vc, m, end, ox, oy, oz, r, g, b);
        vertex(vc, m, start, ox, oy, oz, r, g, b);
        // Back face so culling never hides the ribbon.
        vertex(vc, m, start, ox, oy, oz, r, g, b);
        vertex(vc, m, end, ox, oy, oz, r, g, b);
        vertex(vc, m, end, -ox, -oy, -oz, r, g, b);
        vertex(vc, m, start, -ox, -oy, -oz, r, g, b);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Vec3 p, float ox, float oy, float oz,
                               float r, float g, float b) {
        // Each vertex carries only a position and the given colour at alpha 1, which is all the
        // buffer requested in thread and webThread is fed.
        vc.m_252986_(m, (float) p.f_82479_ + ox, (float) p.f_82480_ + oy, (float) p.f_82481_ + oz)
                .m_85950_(r, g, b, 1.0f).m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(ThiefDaggerEntity dagger) {
        return InventoryMenu.f_39692_;
    }
}
