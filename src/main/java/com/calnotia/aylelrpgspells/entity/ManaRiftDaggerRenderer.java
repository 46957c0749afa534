/*
 * Draws a ManaRiftDaggerEntity each frame from its synced state, in a pose already placed at the
 * entity. It first draws the dagger model aimed along aimDir. It then draws either a rune trail
 * (FLYING) or spinning rings with a large seal (stopped). Finally, for each synced seal id, it
 * draws a small seal above that target with a ribbon down to it. Seal drawing goes through seal
 * and ManaRiftRenderer, and ring planes come from spinBasis. Trail and seals are skipped when
 * hiddenOwner returns true.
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the rune-dagger (spinning in flight), its rune trail while flying, the spinning rings
 * once it has stopped, plus each sealed target's seal circle and ribbon. Trail and seals are
 * hidden when the caster is invisible to this client, unless the caster is the local player.
 */
@OnlyIn(Dist.CLIENT)
public class ManaRiftDaggerRenderer extends EntityRenderer<ManaRiftDaggerEntity> {

    /** Dagger model scale. */
    private static final float SIZE = 0.7f;
    private static final double HALF = 0.36;

    public ManaRiftDaggerRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    /** Rendered within 96 blocks, regardless of the frustum. */
    @Override
    public boolean m_5523_(ManaRiftDaggerEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // 9216 is 96 squared, compared against squared distance to match the entity's own cutoff.
        return entity.m_20275_(camX, camY, camZ) < 9216.0;
    }

    @Override
    public void m_7392_(ManaRiftDaggerEntity entity, float entityYaw, float partial, PoseStack pose,
                     MultiBufferSource buffers, int light) {
        // The interpolated centre is used only to turn target positions into offsets within this
        // entity's pose.
        Vec3 centre = new Vec3(
                Mth.m_14139_(partial, entity.f_19854_, entity.m_20185_()),
                Mth.m_14139_(partial, entity.f_19855_, entity.m_20186_()),
                Mth.m_14139_(partial, entity.f_19856_, entity.m_20189_()));
        // age is in ticks including the partial tick, and t is the same time in seconds.
        float age = entity.f_19797_ + partial;
        float t = age / 20f;
        Vec3 dir = entity.aimDir();
        byte state = entity.getState();
        Quaternionf cam = this.f_114476_.m_253208_();
        boolean hidden = hiddenOwner(entity);

        // ---- the dagger itself -------------------------------------------------
        pose.m_85836_();
        Vec3 c = dir.m_82490_(-0.072);
        pose.m_85837_(c.f_82479_, c.f_82480_, c.f_82481_);
        // Vertices pass through these transforms in reverse order: recentred, scaled, tilted -45,
        // spun, then their x axis is turned onto dir and the model is shifted 0.072 back along it.
        pose.m_252781_(new Quaternionf().rotationTo(1f, 0f, 0f, (float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_));
        if (state == ManaRiftDaggerEntity.FLYING) {
            pose.m_252781_(Axis.f_252529_.m_252961_(age * 0.9f)); // lazy spin about the flight axis
        }
        pose.m_252781_(Axis.f_252403_.m_252977_(-45f));
        pose.m_85841_(SIZE, SIZE, SIZE);
        pose.m_252880_(-0.5f, -0.5f, -0.5f); // model fills 0..1; recentre on the pivot
        WanderingNoteRenderer.renderEffectModel(ThiefDaggerRenderer.DAGGER_MODEL, pose, buffers);
        pose.m_85849_();

        if (state == ManaRiftDaggerEntity.FLYING) {
            // ---- rune trail behind the dagger ----
            if (!hidden) trail(entity, pose, buffers, dir, age, cam);
        } else {
            // ---- stopped: spinning rings, fading in over 6 ticks and out from tick 280 ----
            float a = Mth.m_14036_(age / 6.0f, 0f, 1f);
            float dis = Mth.m_14036_((entity.f_19797_ - 280) / 20f, 0f, 1f);
            a *= (1f - dis);
            for (int i = 0; i < 3; i++) {
                // Three rings of radius 0.62 with speeds 1.3, 1.75 and 2.2 and phases 0, 2.1 and
                // 4.2 tumble out of step with each other.
                Vec3[] b = spinBasis(t, 1.3f + i * 0.45f, i * 2.1f);
                ManaRiftRenderer.ring(pose, buffers, Vec3.f_82478_, 0.62, b[0], b[1],
                        i == 0 ? ManaRiftRenderer.DEEP : ManaRiftRenderer.CYAN, a * 0.85f, 0.022f, 40);
            }
            // A larger seal spins backward at half speed, with fixed seed 7.
            seal(pose, buffers, Vec3.f_82478_, 0.7f, a * 0.45f, -t * 0.5f, 7, cam);
        }

        // ---- sealed targets: spinning mark above their head + ribbon down to it --------------------
        if (!hidden) {
            int[] ids = entity.getSealIds();
            for (int i = 0; i < ids.length; i++) {
                // Targets are resolved by id on the client. Missing, non-living or dead ones are
                // skipped.
                Entity te = entity.m_9236_().m_6815_(ids[i]);
                if (!(te instanceof LivingEntity target) || !target.m_6084_()) continue;
                // The top of the interpolated target, minus centre, is an offset in this entity's
                // pose.
                Vec3 tc = new Vec3(
                        Mth.m_14139_(partial, target.f_19854_, target.m_20185_()),
                        Mth.m_14139_(partial, target.f_19855_, target.m_20186_()) + target.m_20206_(),
                        Mth.m_14139_(partial, target.f_19856_, target.m_20189_())).m_82546_(centre);
                Vec3 markCentre = tc.m_82520_(0, 0.5, 0); // half a block above the head
                // Seeding with the index offsets each seal's rune orbit.
                seal(pose, buffers, markCentre, 0.36f, 1f, t, i, cam);
                VertexConsumer vc = buffers.m_6299_(RenderType.m_110502_());
                // The ribbon runs from the bottom of the mark's outer ring (0.36 is its radius)
                // down to just above the head.
                ManaRiftRenderer.ribbon(vc, pose.m_85850_().m_252922_(),
                        markCentre.m_82492_(0, 0.36, 0), tc.m_82520_(0, 0.05, 0), 0.008f,
                        ManaRiftRenderer.DEEP[0] * 0.5f, ManaRiftRenderer.DEEP[1] * 0.5f, ManaRiftRenderer.DEEP[2] * 0.5f);
            }
        }

        super.m_7392_(entity, entityYaw, partial, pose, buffers, light);
    }

    /** Runes strung out behind the flying dagger, rising and fading with distance. */
    private static void trail(ManaRiftDaggerEntity entity, PoseStack pose, MultiBufferSource buffers,
                              Vec3 dir, float age, Quaternionf cam) {
        // The trail is limited both by the eased clientTrail and by distance flown since spawn.
        // Runes sit every 1.2 blocks, with at most 16. Example: j=5 sits 6 back, with runeAge
        // about 0.167, rising 0.05 and fading to alpha about 0.75.
        float length = Math.min(entity.clientTrail, age * 1.8f);
        int count = Math.min(16, (int) (length / 1.2f));
        for (int j = 1; j <= count; j++) {
            float back = j * 1.2f;
            float runeAge = (back / 1.8f) / 20f;
            if (runeAge > 0.8f) break;
            Vec3 p = dir.m_82490_(-back).m_82520_(0, 0.35 + 0.08 * Math.sin(j * 1.9) + runeAge * 0.3, 0);
            ManaRiftRenderer.rune(pose, buffers, p, 0.32f, j, ManaRiftRenderer.CYAN,
                    0.95f * (1f - runeAge / 0.8f), cam);
        }
    }

    /** A seal mark: cyan billboard ring + inner ring + six orbiting camera-facing runes + hub rune. */
    private static void seal(PoseStack pose, MultiBufferSource buffers, Vec3 c, float r, float a,
                             float t, int seed, Quaternionf cam) {
        // Skips marks that would be almost invisible, which includes fully faded rings.
        if (a <= 0.01f) return;
        // Axes taken from the camera rotation keep both rings facing the viewer.
        Vec3 right = toVec(cam.transform(new Vector3f(1f, 0f, 0f)));
        Vec3 up = toVec(cam.transform(new Vector3f(0f, 1f, 0f)));
        ManaRiftRenderer.ring(pose, buffers, c, r, right, up, ManaRiftRenderer.CYAN, a, 0.02f, 36);
        ManaRiftRenderer.ring(pose, buffers, c, r * 0.62, right, up, ManaRiftRenderer.ICE, a * 0.6f, 0.012f, 28);
        for (int i = 0; i < 6; i++) {
            // Six runes sit evenly at 0.81 of the radius and turn 1.4 radians per second, plus a
            // phase from seed.
            double ang = i / 6.0 * Math.PI * 2.0 + t * 1.4 + seed;
            Vec3 p = c.m_82549_(right.m_82490_(Math.cos(ang) * r * 0.81)).m_82549_(up.m_82490_(Math.sin(ang) * r * 0.81));
            ManaRiftRenderer.rune(pose, buffers, p, r * 0.42f, i + seed, ManaRiftRenderer.CYAN, a, cam);
        }
        ManaRiftRenderer.rune(pose, buffers, c, r * 0.8f, seed, ManaRiftRenderer.ICE, a, cam);
    }

    private static Vec3[] spinBasis(float t, float speed, float seed) {
        // The tumble axis comes from two angles that drift with t.
        double a = t * speed + seed, b = t * speed * 0.7 + seed * 1.3;
        Vec3 ax = new Vec3(Math.cos(a) * Math.sin(b), Math.cos(b), Math.sin(a) * Math.sin(b)).m_82541_();
        // The reference is swapped when the axis is near vertical so the cross product does not
        // collapse. The two returned unit vectors span the ring's plane, perpendicular to the
        // axis.
        Vec3 ref = Math.abs(ax.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = ax.m_82537_(ref).m_82541_();
        return new Vec3[]{u, ax.m_82537_(u).m_82541_()};
    }

    private static Vec3 toVec(Vector3f v) { return new Vec3(v.x, v.y, v.z); }

    private static boolean hiddenOwner(ManaRiftDaggerEntity entity) {
        // Hidden only when the caster entity is found, is not the local player and is invisible by
        // its UUID. An unresolved caster leaves everything shown.
        Entity oe = entity.m_9236_().m_6815_(entity.getOwnerEntityId());
        return oe != null && oe != Minecraft.m_91087_().f_91074_
                && ClientPacketHandlers.isInvisible(oe.m_20148_());
    }

    @Override
    public ResourceLocation m_5478_(ManaRiftDaggerEntity entity) {
        return InventoryMenu.f_39692_;
    }
}
