/*
 * Client side of the death skulls. The renderer bakes its own skull mesh (LAYER, built by
 * createLayer and registered by SpellClientSetup) and draws it at the skull's drawnCenter, so a
 * waiting skull sits in its caster's ring between ticks and a flying one carries its sway. A
 * waiting skull faces the caster's way with its slot wobble; a flying one faces along its motion.
 * Skulls grow in over SUMMON_TICKS, wear a full-bright glow pass, and Mornesprit bolts trail their
 * recorded path. clientTick, run by the entity each client tick, keeps the local player's waiting
 * count, records the bolt trail and sheds soul wisps.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.client.ClientPacketHandlers;
import com.calnotia.aylelrpgspells.particle.ModParticles;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartPose;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Crânes des morts : crâne modélisé, lueur et traînée des carreaux de Mornesprit.
 */
@OnlyIn(Dist.CLIENT)
public class DeathSkullRenderer extends EntityRenderer<DeathSkullEntity> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("aylelrpgspells", "death_skull"), "main");

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("aylelrpgspells", "textures/entity/death_skull.png");
    private static final ResourceLocation GLOW =
            new ResourceLocation("aylelrpgspells", "textures/entity/death_skull_glow.png");

    /** The 8-pixel skull drawn 0.4 blocks wide. */
    private static final float SIZE = 0.8f;
    /** Trail colours, violet at the head fading toward the tail. */
    private static final float TR = 0.45f, TG = 0.25f, TB = 0.85f;

    private final ModelPart skull;

    public DeathSkullRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0f;
        this.skull = context.m_174023_(LAYER).m_171324_("skull");
    }

    /** An 8x8x8 skull centred on its pivot, with a jaw plate below, on a 64x32 texture. */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        mesh.m_171576_().m_171599_("skull",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171481_(-4f, -4f, -4f, 8f, 8f, 8f)
                        .m_171514_(32, 0).m_171481_(-3f, 4f, -4f, 6f, 2f, 5f),
                PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    @Override
    public void m_7392_(DeathSkullEntity entity, float entityYaw, float partialTick,
                        PoseStack pose, MultiBufferSource buffers, int packedLight) {
        Entity caster = entity.getCaster();
        // A waiting skull would give away an invisible caster, so other players' rings hide.
        if (entity.isWaiting() && caster != null && caster != Minecraft.m_91087_().f_91074_
                && ClientPacketHandlers.isInvisible(caster.m_20148_())) {
            return;
        }
        float age = entity.f_19797_ + partialTick;
        Vec3 base = new Vec3(
                Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_()));
        Vec3 center = entity.drawnCenter(age, partialTick).m_82546_(base);

        if (entity.isBolt()) {
            drawTrail(entity, pose, buffers, base, center);
        }

        pose.m_85836_();
        pose.m_85837_(center.f_82479_, center.f_82480_, center.f_82481_);
        if (entity.isWaiting()) {
            float yaw = caster instanceof LivingEntity living
                    ? Mth.m_14189_(partialTick, living.f_20884_, living.f_20883_)
                    : caster != null ? caster.m_146908_() : entity.m_146908_();
            float[] wobble = DeathSkullEntity.waitWobble(age, entity.getSlot());
            pose.m_252781_(Axis.f_252436_.m_252977_(180f - yaw + wobble[1]));
            pose.m_252781_(Axis.f_252529_.m_252977_(wobble[0]));
            pose.m_252781_(Axis.f_252403_.m_252977_(wobble[2]));
        } else {
            Vec3 v = entity.m_20184_();
            if (v.m_82556_() > 1.0E-6) {
                float yaw = (float) (Mth.m_14136_(v.f_82479_, v.f_82481_) * (180.0 / Math.PI));
                float pitch = (float) (Mth.m_14136_(v.f_82480_, v.m_165924_()) * (180.0 / Math.PI));
                // yaw here is the arrow convention (atan2 of x over z), the negative of an entity
                // yaw, so 180 + yaw turns the skull's face (-z) along the motion; pitch then tips
                // it up or down.
                pose.m_252781_(Axis.f_252436_.m_252977_(180f + yaw));
                pose.m_252781_(Axis.f_252529_.m_252977_(pitch));
            }
        }
        // Grow in from nothing over SUMMON_TICKS, then stay at full size.
        float grow = Math.min(1f, age / DeathSkullEntity.SUMMON_TICKS);
        float s = SIZE * grow * grow * (3f - 2f * grow);
        // Model parts are in pixels (1/16 block) and y-down, as for vanilla entity models: the
        // flip turns the skull upright and an 8-pixel box at SIZE 0.8 comes out 0.4 blocks wide.
        pose.m_85841_(-s, -s, s);
        skull.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(TEXTURE)), packedLight, OverlayTexture.f_118083_);
        skull.m_104301_(pose, buffers.m_6299_(RenderType.m_110488_(GLOW)), 15728880, OverlayTexture.f_118083_);
        pose.m_85849_();

        super.m_7392_(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    /**
     * The bolt's recorded path (newest first) as a tapering camera-independent ribbon from the
     * drawn centre back through the trail points, relative to the entity's render origin.
     */
    private static void drawTrail(DeathSkullEntity entity, PoseStack pose, MultiBufferSource buffers,
                                  Vec3 base, Vec3 head) {
        double[] trail = entity.trail();
        int n = entity.trailSize();
        if (trail == null || n < 1) return;
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110502_());
        Matrix4f m = pose.m_85850_().m_252922_();
        Vec3 prev = head;
        for (int i = 0; i < n; i++) {
            Vec3 p = new Vec3(trail[i * 3], trail[i * 3 + 1], trail[i * 3 + 2]).m_82546_(base);
            float k = 1f - i / (float) DeathSkullEntity.TRAIL_POINTS;
            float w = 0.14f * k;
            ribbon(vc, m, prev, p, w, 0f, 0f, k);
            ribbon(vc, m, prev, p, 0f, w, 0f, k);
            ribbon(vc, m, prev, p, 0f, 0f, w, k);
            prev = p;
        }
    }

    private static void ribbon(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b,
                               float ox, float oy, float oz, float k) {
        vertex(vc, m, a, -ox, -oy, -oz, k);
        vertex(vc, m, b, -ox, -oy, -oz, k);
        vertex(vc, m, b, ox, oy, oz, k);
        vertex(vc, m, a, ox, oy, oz, k);
        vertex(vc, m, a, ox, oy, oz, k);
        vertex(vc, m, b, ox, oy, oz, k);
        vertex(vc, m, b, -ox, -oy, -oz, k);
        vertex(vc, m, a, -ox, -oy, -oz, k);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Vec3 p, float ox, float oy, float oz, float k) {
        vc.m_252986_(m, (float) p.f_82479_ + ox, (float) p.f_82480_ + oy, (float) p.f_82481_ + oz)
                .m_85950_(TR * k, TG * k, TB * k, 1.0f).m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(DeathSkullEntity entity) {
        return TEXTURE;
    }

    /**
     * Per client tick: counts the local player's own waiting skulls (read by the cast HUD), records
     * a bolt's path for its trail, and sheds a soul wisp from flying skulls now and then.
     */
    public static void clientTick(DeathSkullEntity skull) {
        Minecraft mc = Minecraft.m_91087_();
        skull.setClientCounted(skull.isWaiting() && mc.f_91074_ != null && skull.getCaster() == mc.f_91074_);
        if (skull.isWaiting()) return;
        Vec3 center = skull.drawnCenter(skull.f_19797_, 1.0f);
        if (skull.isBolt()) {
            skull.pushTrail(center);
        }
        if (skull.m_217043_().m_188503_(3) == 0) {
            skull.m_9236_().m_7106_(ModParticles.SOUL_TRAIL.get(),
                    center.f_82479_, center.f_82480_, center.f_82481_, 0.0, 0.01, 0.0);
        }
    }
}
