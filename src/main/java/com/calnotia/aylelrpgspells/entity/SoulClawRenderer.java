/*
 * Builds one or two bone hands out of coloured, textured boxes and moves them along a fixed
 * timeline set by the entity's age and its release tick. For each phase, the render method picks a
 * world target, blends an orientation between two bases, and sets curl, spread and ring values.
 * drawPlaced turns the target into an offset from the entity position and sets up scale and pivot;
 * drawHand then emits the wrist, palm, four jointed fingers and a thumb through box, quad and
 * vertex. Nothing is kept between frames, since every pose is recomputed from age plus
 * partialTick. clientTick spawns the matching smoke puffs on the same timeline, from tick 20 up to
 * the release.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.client.SoulSmokeRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the bone hands of a soul claw procedurally from boxes. The hand is
 * built in model space (fingers toward +Y, thumb on the right, knuckle line at
 * +17 model units) and placed each frame so that model point y = 20 lands on
 * the point the strike animation calls for. With a crush, a second mirrored
 * hand joins in on the left.
 */
public class SoulClawRenderer extends EntityRenderer<SoulClawEntity> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "aylelrpgspells", "textures/entity/soul_claw_bone.png");

    /**
     * Written as the light value on every vertex in place of the light passed in, so the bones are
     * lit the same everywhere.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    /**
     * Model units are divided by 16 and multiplied by this, so one unit is about 0.09 blocks and
     * the 30-unit wrist bone is about 2.7 blocks long.
     */
    private static final float HAND_SCALE = 1.45f;
    /** Model-space Y of the palm top; the hand is rotated about it before scaling. */
    private static final float PALM_Y = 20f;

    /**
     * RGB tints applied per vertex: BONE for long bones, JOINT for the palm and knuckle collars,
     * CLAW for fingertips.
     */
    private static final float[] BONE = {0.62f, 0.92f, 1.0f};
    private static final float[] JOINT = {0.36f, 0.72f, 0.95f};
    private static final float[] CLAW = {0.90f, 1.0f, 1.0f};

    // Model-space finger rest x positions and {width, length} per phalanx.
    private static final float[] FINGER_X = {-6.6f, -2.2f, 2.2f, 6.6f};
    /**
     * Rows run from base to tip; each phalanx starts where the one before ends, so its length is
     * also the translation to the next joint.
     */
    private static final float[][] PHALANGES = {{2.2f, 6.5f}, {1.9f, 5.0f}, {1.6f, 4.0f}};

    public SoulClawRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0f;
    }

    @Override
    public boolean m_5523_(SoulClawEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        return true; // the hands are drawn far from the entity's own position
    }

    @Override
    public void m_7392_(SoulClawEntity claw, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Fractional age in ticks; every phase boundary below (20, 35, 40, 43, 49, 56, 60, 63) is
        // compared against this value.
        float age = claw.f_19797_ + partialTick;
        if (age < 20f) {
            // Nothing is drawn during the wind-up.
            return;
        }

        // drawPlaced subtracts this from each world-space target, so it must match the origin the
        // incoming pose is already anchored at.
        Vec3 base = new Vec3(
                Mth.m_14139_(partialTick, claw.f_19854_, claw.m_20185_()),
                Mth.m_14139_(partialTick, claw.f_19855_, claw.m_20186_()),
                Mth.m_14139_(partialTick, claw.f_19856_, claw.m_20189_()));
        Vec3 fwd = claw.forward();
        Vec3 right = claw.right();
        Vec3 worldUp = new Vec3(0, 1, 0);

        // sink stays 0 until the release tick, then eases to 1 over 14 ticks; for example, 7 ticks
        // after release gives ease(0.5) = 0.5.
        int lifetime = claw.getReleaseTick();
        float sink = ease((age - lifetime) / 14f);
        // The whole hand sinks and fades out after the release.
        float alpha = 0.9f * (1f - 0.85f * sink);
        // With these constants alpha runs from 0.9 at sink 0 down to 0.9 × 0.15 = 0.135 at sink 1.
        if (alpha <= 0.02f) {
            return;
        }
        VertexConsumer vc = buffers.m_6299_(RenderType.m_234338_(TEXTURE));

        // swipeBasis points the fingers straight up with the palm toward fwd; sideBasis lays them
        // along fwd with the palm facing left; turn blends from the first to the second.
        Quaternionf swipeBasis = basis(worldUp, fwd);
        Quaternionf sideBasis = basis(fwd, right.m_82490_(-1)); // fingers forward, palm facing left

        Vec3 pos;
        float turn;
        float curl;
        float spread;
        // Before tick 35 the hand rises at the travel point; from 35 it turns and slides to the
        // grab spot, closes between 40 and 43, and grips until the release.
        if (age < 35f) {
            // Rising out of the ground: fingers up, palm facing forward, with a
            // slight bob.
            float standUp = ease((age - 20f) / 5f);
            // standUp eases from 0 to 1 over ticks 20 to 25, so the height offset climbs from 1.8
            // − 4.5 = −2.7 blocks to +1.8, plus a ±0.05 bob.
            pos = claw.handTravelPoint(age).m_82520_(0, 1.8 - 4.5 * (1.0 - standUp)
                    + 0.05 * Mth.m_14031_(age * 1.1f), 0);
            turn = 0f;
            curl = 0f;
            spread = 1f;
        } else {
            // turn covers ticks 35 to 40 and drives three things at once: the position blend, the
            // orientation slerp and the knuckle-brace fade in drawPlaced.
            turn = ease((age - 35f) / 5f);
            Vec3 start = claw.getEnd().m_82520_(0, 1.8, 0);
            // The grab spot sits 1.15 blocks to the right of the pack centre and 1 block up; start
            // reuses the 1.8 lift of the rising phase.
            Vec3 grabSpot = claw.packCenter().m_82549_(right.m_82490_(1.15)).m_82520_(0, 1.0, 0);
            pos = start.m_165921_(grabSpot, turn);
            float close = ease((age - 40f) / 3f);
            boolean strangling = age >= 43f && age < lifetime;
            // curl reaches 1 once the hand closes at tick 43, then relaxes by up to 35% over the 8
            // ticks after release; 4 ticks after, it is 1 − 0.35 × 0.5 = 0.825.
            curl = close * (1f - 0.35f * ease((age - lifetime) / 8f));
            // spread falls from 1 to 0.3 as the hand closes, which narrows the finger fan and adds
            // to fingerCurl in drawHand.
            spread = 1f - 0.7f * close;
            if (strangling) { // a small shake while holding the grip
                pos = pos.m_82520_(0.03 * Mth.m_14031_(age * 1.6f), 0.02 * Mth.m_14031_(age * 1.4f), 0);
            }
        }
        // Applies in every phase, lowering the hand by up to 2.6 blocks as sink goes to 1.
        pos = pos.m_82520_(0, -2.6 * sink, 0);
        // Uses the same strangle window as above; ring pulses between 0 and 1 with a period near
        // 14 ticks (2π / 0.45), and both hands share it.
        float ringFade = age >= 43f && age < lifetime ? 0.5f + 0.5f * Mth.m_14031_(age * 0.45f) : 0f;
        drawPlaced(pose, vc, base, pos, slerp(swipeBasis, sideBasis, turn),
                false, curl, spread, ringFade, turn, alpha);

        // The second hand appears only with a crush, from tick 49, after the first hand has closed
        // its grip.
        if (claw.hasCrush() && age >= 49f) {
            // overhead is the negated right vector, so the second hand works from the side
            // opposite the grab spot.
            Vec3 overhead = right.m_82490_(-1);
            // Rises with the fingers up, then tips over so the fingers point
            // forward; the palm faces right throughout.
            Quaternionf approach = basis(worldUp, right);
            Quaternionf plunge = basis(fwd, right);
            Vec3 aboveTarget = claw.packCenter().m_82549_(overhead.m_82490_(2.7));
            Vec3 overheadPose = aboveTarget.m_82520_(0, 1.2, 0);
            Vec3 impact = claw.packCenter().m_82549_(overhead.m_82490_(0.85)).m_82520_(0, 1.15, 0);
            Vec3 pos2;
            float tilt;
            float curl2;
            float spread2;
            // Crush phases: from 49 to 56 it rises from 1.8 below aboveTarget to 1.2 above it (the
            // overheadPose height); from 56 to 60 it tips over and drifts 0.25 right; from 60 to
            // 63 it slams to impact; after that it holds.
            if (age < 56f) {
                float plungeT = ease((age - 49f) / 7f);
                pos2 = aboveTarget.m_82520_(0, -1.8 + 3.0 * plungeT, 0);
                tilt = 0f;
                curl2 = 0f;
                spread2 = 1f;
            } else if (age < 60f) {
                float spin = ease((age - 56f) / 4f);
                pos2 = overheadPose.m_82549_(right.m_82490_(0.25 * spin));
                tilt = spin;
                curl2 = 0.1f * spin;
                spread2 = 1f;
            } else if (age < 63f) {
                // Not eased but squared, so the drop speeds up; at tick 61.5 the hand has covered
                // 0.25 of the path.
                float slam = (age - 60f) / 3f;
                slam *= slam; // accelerating descent
                // Starts from where the spin phase ends (overheadPose plus 0.25 right), so the
                // hand does not jump at tick 60.
                pos2 = overheadPose.m_82549_(right.m_82490_(0.25)).m_165921_(impact, slam);
                tilt = 1f;
                curl2 = 0.1f + 0.5f * slam;
                spread2 = 1f - 0.5f * slam;
            } else { // holding the grip with a slight tremble
                pos2 = impact.m_82520_(0.03 * Mth.m_14031_(age * 1.45f), 0.02 * Mth.m_14031_(age * 1.65f), 0);
                tilt = 1f;
                // The held curl starts near the slam's final 0.6, while spread steps from the
                // slam's end value of 0.5 down to 0.4 at tick 63.
                curl2 = 0.62f + 0.05f * Mth.m_14031_(age * 0.45f);
                spread2 = 0.4f;
            }
            // The second hand sinks a little further than the first, up to 3 blocks.
            pos2 = pos2.m_82520_(0, -3.0 * sink, 0);
            // tilt is also passed as the brace fade, so the knuckle bend is gone once this hand
            // has tipped over.
            drawPlaced(pose, vc, base, pos2, slerp(approach, plunge, tilt),
                    true, curl2, spread2, ringFade, tilt, alpha);
        }
        super.m_7392_(claw, yaw, partialTick, pose, buffers, light);
    }

    /** Place the unit model so its palm lands on {@code target}, oriented by {@code bone}. */
    private static void drawPlaced(PoseStack pose, VertexConsumer vc, Vec3 base, Vec3 target, Quaternionf bone,
                                   boolean left, float curl, float spread, float ring,
                                   float grounded, float alpha) {
        pose.m_85836_();
        // The target becomes an offset from base; the model is then shifted by −PALM_Y, scaled and
        // rotated before that offset, so model y = 20 lands exactly on the target.
        pose.m_85837_(target.f_82479_ - base.f_82479_, target.f_82480_ - base.f_82480_,
                target.f_82481_ - base.f_82481_);
        pose.m_252781_(bone);
        pose.m_85841_(HAND_SCALE / 16.0f, HAND_SCALE / 16.0f, HAND_SCALE / 16.0f);
        pose.m_252880_(0, -PALM_Y, 0);
        // Bend at the knuckles, fading out as the hand turns or grips.
        float brace = 30f * (1f - grounded) * (1f - curl);
        // Brace example: turn 0 with curl 0 gives 30 degrees; halfway through the turn with curl
        // 0.5 it gives 30 × 0.5 × 0.5 = 7.5.
        drawHand(pose, vc, left, curl, spread, ring, brace, alpha);
        pose.m_85849_();
    }

    /**
     * The hand in unit model space. {@code curl} 0 = straight reaching
     * fingers, 1 = deep grip; {@code spread} 0 = locked together,
     * 1 = splayed; {@code ring} adds a slight extra curl; {@code thumbBrace}
     * tilts the fingers about the knuckle line.
     */
    public static void drawHand(PoseStack pose, VertexConsumer vc, boolean left,
                                float curl, float spread, float ring, float thumbBrace, float alpha) {
        float s = left ? -1f : 1f; // mirror thumb position and side-fan spread

        // --- Wrist: two long bones below the palm ---
        box(pose, vc, s, -3.6f, -16f, -1.3f, 2.6f, 30f, 2.6f, BONE, alpha);
        // The two wrist bones span x −3.6..−1.0 and 1.0..3.6 and run from y −16 to 14, where the
        // palm plate (y 14 to 17.2) begins.
        box(pose, vc, s, 1.0f, -16f, -1.3f, 2.6f, 30f, 2.6f, BONE, alpha);

        // --- Palm: a wide plate behind the fingers ---
        box(pose, vc, s, -7.0f, 14f, -2.0f, 14f, 3.2f, 4.0f, JOINT, alpha);

        // The fingers rotate about the knuckle line.
        pose.m_85836_();
        // Translate, rotate, translate back: this turns the whole finger group about the knuckle
        // line at y = 17 rather than the model origin, the same trick pivot() uses per finger.
        pose.m_252880_(0, PALM_Y - 3, 0);
        pose.m_252781_(Axis.f_252529_.m_252977_(thumbBrace));
        pose.m_252880_(0, -(PALM_Y - 3), 0);

        // A fully closed grip (spread 0.3, curl 1) gives 8 × 0.7 + 62 = 67.6 degrees, up to 73.6
        // with ring at 1; open reaching fingers give 0.
        float fingerCurl = 8 * (1f - spread) + 62 * curl + 6 * ring; // slight extra curl while squeezing
        for (int f = 0; f < 4; f++) {
            // Fan angle is (f − 1.5) × 7 × spread degrees, so at full spread the outer fingers
            // tilt ±10.5 and the inner ones ±3.5; s mirrors this for the left hand.
            float fx = FINGER_X[f];
            pose.m_85836_();
            // Knuckle pivot sits inside the palm plate; the fan spread hinges here.
            pivot(pose, s * fx * 0.55f, PALM_Y - 3, Axis.f_252403_, s * (f - 1.5f) * 7f * spread);
            // Base bone between palm and first phalanx.
            box(pose, vc, s, fx - 1.1f, PALM_Y - 3, -1.1f, 2.2f, 7f, 2.2f, BONE, alpha);
            // Moves to the top of the base bone at y = 24 (PALM_Y − 3 + 7) over the finger's
            // mirrored x, so the phalanx boxes below are centred and drawn with side 1.
            pose.m_252880_(s * fx, PALM_Y + 4, 0);
            for (int p = 0; p < 3; p++) {
                float w = PHALANGES[p][0];
                float len = PHALANGES[p][1];
                // Each joint bends before its phalanx is drawn, and the bends compound along the
                // finger; the middle joint takes the full fingerCurl and the others 90%.
                pose.m_252781_(Axis.f_252529_.m_252977_(-fingerCurl * (p == 1 ? 1f : 0.9f)));
                // A slightly wider JOINT collar straddles the joint from y −0.6 to 0.8, and then
                // the bone grows upward from y 0.
                box(pose, vc, 1f, -w / 2 - 0.3f, -0.6f, -w / 2 - 0.3f, w + 0.6f, 1.4f, w + 0.6f, JOINT, alpha);
                box(pose, vc, 1f, -w / 2, 0f, -w / 2, w, len, w, BONE, alpha);
                pose.m_252880_(0, len, 0);
            }
            // The claw adds half a curl on top of the three joint bends.
            pose.m_252781_(Axis.f_252529_.m_252977_(-fingerCurl * 0.5f));
            box(pose, vc, 1f, -0.6f, 0f, -0.6f, 1.2f, 3.5f, 1.2f, CLAW, alpha);
            pose.m_85849_();
        }
        pose.m_85849_();

        // --- Thumb: opposes from the right edge, grips with the fingers ---
        pose.m_85836_();
        // The thumb root sits at x = ±9, outside the palm plate's edge at ±7, and 16 units up.
        pose.m_252880_(s * 9f, PALM_Y - 4, 0);
        // Side angle is −45 + 25 × spread: −20 degrees when splayed, −45 when spread is 0,
        // mirrored by s.
        pose.m_252781_(Axis.f_252403_.m_252977_(s * (-45f + 25f * spread)));
        // The two thumb joints bend 50 and 40 degrees at full curl, so the thumb closes together
        // with the fingers.
        pose.m_252781_(Axis.f_252529_.m_252977_(-50f * curl));
        box(pose, vc, 1f, -1.1f, 0f, -1.1f, 2.2f, 6f, 2.2f, BONE, alpha);
        pose.m_252880_(0, 6, 0);
        pose.m_252781_(Axis.f_252529_.m_252977_(-40f * curl));
        box(pose, vc, 1f, -0.9f, 0f, -0.9f, 1.8f, 5f, 1.8f, BONE, alpha);
        pose.m_252880_(0, 5, 0);
        box(pose, vc, 1f, -0.6f, 0f, -0.6f, 1.2f, 3f, 1.2f, CLAW, alpha);
        pose.m_85849_();
    }

    /**
     * Rotates about the point (px, py) instead of the origin by moving there, rotating and moving
     * back.
     */
    private static void pivot(PoseStack pose, float px, float py, Axis axis, float deg) {
        pose.m_252880_(px, py, 0);
        pose.m_252781_(axis.m_252977_(deg));
        pose.m_252880_(-px, -py, 0);
    }

    private static void box(PoseStack pose, VertexConsumer vc, float side,
                            float x, float y, float z, float w, float h, float d,
                            float[] col, float a) {
        // Mirrored boxes are flipped across x = 0; each face maps the whole texture.
        float x0 = side > 0 ? x : -(x + w);
        // For side −1, x = −3.6 and w = 2.6 give x0 = 1.0 and x1 = 3.6, the mirror image of
        // −3.6..−1.0.
        float x1 = x0 + w;
        float y0 = y;
        float y1 = y + h;
        float z0 = z;
        float z1 = z + d;

        // Positions and normals go through the current top pose, so every transform applied so far
        // also applies to this box.
        PoseStack.Pose top = pose.m_85850_();
        Matrix4f m = top.m_252922_();
        Matrix3f nm = top.m_252943_();
        float r = col[0];
        float g = col[1];
        float b = col[2];

        // +X
        quad(vc, m, nm, r, g, b, a, 1, 0, 0, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
        // -X
        quad(vc, m, nm, r, g, b, a, -1, 0, 0, x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0);
        // +Y
        quad(vc, m, nm, r, g, b, a, 0, 1, 0, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
        // -Y
        quad(vc, m, nm, r, g, b, a, 0, -1, 0, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1);
        // +Z
        quad(vc, m, nm, r, g, b, a, 0, 0, 1, x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1);
        // -Z
        quad(vc, m, nm, r, g, b, a, 0, 0, -1, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
    }

    private static void quad(VertexConsumer vc, Matrix4f m, Matrix3f nm,
                             float r, float g, float b, float a,
                             float nx, float ny, float nz,
                             float ax, float ay, float az,
                             float bx, float by, float bz,
                             float cx, float cy, float cz,
                             float dx, float dy, float dz) {
        // UVs run (0,1), (0,0), (1,0), (1,1) around the quad, so each face shows the whole texture
        // once.
        vertex(vc, m, nm, ax, ay, az, 0, 1, r, g, b, a, nx, ny, nz);
        vertex(vc, m, nm, bx, by, bz, 0, 0, r, g, b, a, nx, ny, nz);
        vertex(vc, m, nm, cx, cy, cz, 1, 0, r, g, b, a, nx, ny, nz);
        vertex(vc, m, nm, dx, dy, dz, 1, 1, r, g, b, a, nx, ny, nz);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Matrix3f nm,
                               float x, float y, float z, float u, float v,
                               float c1, float c2, float c3, float a,
                               float nx, float ny, float nz) {
        // Every vertex gets the same colour, overlay and FULL_BRIGHT light; only the position, UV
        // and normal change.
        vc.m_252986_(m, x, y, z).m_85950_(c1, c2, c3, a).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(FULL_BRIGHT)
                .m_252939_(nm, nx, ny, nz).m_5752_();
    }

    /**
     * Rotation taking model +Y to the fingers and model +Z to the back of the
     * hand (opposite the palm).
     */
    private static Quaternionf basis(Vec3 fingers, Vec3 palmFacing) {
        // fingers and palmFacing must not be parallel, or the cross product below is zero and
        // normalizing it produces NaN.
        Vector3f y = new Vector3f((float) fingers.f_82479_, (float) fingers.f_82480_, (float) fingers.f_82481_).normalize();
        Vector3f backOfHand = new Vector3f((float) -palmFacing.f_82479_, (float) -palmFacing.f_82480_, (float) -palmFacing.f_82481_).normalize();
        Vector3f x = new Vector3f(y).cross(backOfHand).normalize();
        // z is rebuilt as x × y, so the frame stays orthonormal even when palmFacing is not
        // exactly perpendicular to the fingers; x, y and z become the images of model +X, +Y and
        // +Z.
        Vector3f z = new Vector3f(x).cross(y).normalize();
        return new Quaternionf().setFromNormalized(new Matrix3f(x, y, z));
    }

    private static Quaternionf slerp(Quaternionf a, Quaternionf b, float t) {
        // t is clamped to 0..1, and the result is built on a copy of a, so neither input
        // quaternion is changed.
        return new Quaternionf(a).slerp(b, Mth.m_14036_(t, 0f, 1f));
    }

    private static float ease(float t) {
        t = Mth.m_14036_(t, 0f, 1f);
        // Smoothstep, 3t² − 2t³, after clamping, so values outside 0..1 hold at the ends; for
        // example, ease(0.25) = 0.15625 and ease(0.5) = 0.5.
        return t * t * (3f - 2f * t);
    }

    public static void clientTick(SoulClawEntity claw) {
        int age = claw.f_19797_;
        // Puffs appear only on even ticks from 20 through the release tick, and only when the
        // entity's level is a ClientLevel.
        if (age < 20 || age > claw.getReleaseTick() || age % 2 != 0
                || !(claw.m_9236_() instanceof ClientLevel level)) {
            return;
        }
        // Before tick 35 the puffs follow the rising hand; after that they sit 1 block to the
        // right of the pack centre, near the grab spot.
        Vec3 at = age < 35 ? claw.handTravelPoint(age)
                : claw.packCenter().m_82549_(claw.right().m_82490_(1.0));
        for (int i = 0; i < 2; i++) {
            // Two puffs per call, scattered up to ±1 block horizontally and 0 to 2.2 blocks up.
            SoulSmokeRenderer.addPuff(level,
                    at.f_82479_ + (level.f_46441_.m_188500_() - 0.5) * 2.0,
                    at.f_82480_ + level.f_46441_.m_188500_() * 2.2,
                    at.f_82481_ + (level.f_46441_.m_188500_() - 0.5) * 2.0,
                    0, 0.015, 0, 0.8f, false);
        }
        // Crush puffs sit 1.6 blocks to the left, one per call; like the main puffs, they stop
        // after the release tick because of the early return above.
        if (claw.hasCrush() && age >= 49) {
            Vec3 press = claw.packCenter().m_82549_(claw.right().m_82490_(-1.6));
            SoulSmokeRenderer.addPuff(level,
                    press.f_82479_ + (level.f_46441_.m_188500_() - 0.5) * 1.6,
                    press.f_82480_ + level.f_46441_.m_188500_() * 2.0,
                    press.f_82481_ + (level.f_46441_.m_188500_() - 0.5) * 1.6,
                    0, 0.015, 0, 0.8f, false);
        }
    }

    @Override
    public ResourceLocation m_5478_(SoulClawEntity entity) {
        return TEXTURE;
    }
}
