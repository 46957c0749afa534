/*
 * Draws a dark, slightly see-through copy of the shadow's owner with the player model, using the
 * owner's skin and the arm shape that skin uses. The wide and slim models are built once and
 * shared by every shadow this renderer draws. So each frame m_7392_ first resets the whole idle
 * stance through pose, then lets gesture overwrite some parts for the entity's pose id, and only
 * then positions and draws the model. A gesture plays over 7 ticks from the entity's client pose
 * start.
 */
package com.calnotia.aylelrpgspells.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Dark clone of the shadow's owner. Uses vanilla's player model with the owner's skin
 * (from the connection's player info, or the default skin for that UUID), picking the
 * slim or wide arm model to match, and tints it near-black. The pose comes from the
 * entity's shadow pose id, not from the owner's animations.
 */
@OnlyIn(Dist.CLIENT)
public class ShadowDanceShadowRenderer extends EntityRenderer<ShadowDanceShadowEntity> {

    /** Colour multiplier for the skin; alpha keeps the clone slightly see-through. */
    private static final float SHADE = 0.05f;
    private static final float ALPHA = 0.9f;

    private final PlayerModel<LivingEntity> wide;
    private final PlayerModel<LivingEntity> slim;

    public ShadowDanceShadowRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.wide = new PlayerModel<>(ctx.m_174023_(ModelLayers.f_171162_), false);
        this.slim = new PlayerModel<>(ctx.m_174023_(ModelLayers.f_171166_), true);
        this.f_114477_ = 0f;
    }

    @Override
    public boolean m_5523_(ShadowDanceShadowEntity e, Frustum frustum, double cx, double cy, double cz) {
        // The box is grown by half a block on each side, so raised arms or a turn that reach past
        // the bounding box are not culled as soon as the box leaves view.
        return frustum.m_113029_(e.m_20191_().m_82400_(0.5));
    }

    @Override
    public void m_7392_(ShadowDanceShadowEntity e, float entityYaw, float partial, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        UUID owner = e.getOwnerId();
        // If there is no owner id or no client connection, info is null and the arm shape comes
        // from the default skin tied to that UUID. With no owner at all, the wide model is used.
        PlayerInfo info = owner == null || Minecraft.m_91087_().m_91403_() == null
                ? null : Minecraft.m_91087_().m_91403_().m_104949_(owner);
        boolean slimModel = info != null
                ? "slim".equals(info.m_105336_())
                : owner != null && "slim".equals(DefaultPlayerSkin.m_118629_(owner));
        PlayerModel<LivingEntity> model = slimModel ? slim : wide;

        float age = e.f_19797_ + partial;
        byte pool = e.getShadowPose();
        // Gesture progress spans 7 ticks from the pose start: 3.5 ticks in gives 0.5, and any time
        // before the start or after 7 ticks is clamped to 0 or 1.
        float poolProgress = Mth.m_14036_((age - e.getClientPoseStart()) / 7f, 0f, 1f);
        // pose must run before gesture, because gesture only sets some parts and the shared model
        // would otherwise keep angles left by another shadow or an earlier gesture.
        pose(model, age);
        float extraYaw = gesture(model, pool, poolProgress);

        pose.m_85836_();
        // The usual 180-minus-yaw turn for models, plus the gesture's spin: gesture 5 at t=0.5
        // adds 180 degrees.
        pose.m_252781_(Axis.f_252436_.m_252977_(180f - e.m_146908_() + extraYaw));
        pose.m_85841_(0.9375f, 0.9375f, 0.9375f);
        // As in vanilla living renderers, the flip on X and Y turns the upside-down model space
        // right way up, and the 1.501 shift then puts the feet at the entity's position.
        pose.m_85841_(-1f, -1f, 1f);
        pose.m_252880_(0, -1.501f, 0);
        model.f_102610_ = false;
        model.m_7695_(pose, buffer.m_6299_(RenderType.m_110473_(m_5478_(e))), light,
                OverlayTexture.f_118083_, SHADE, SHADE, SHADE, ALPHA);
        pose.m_85849_();
        // super runs after the pop, so anything it draws is not scaled or flipped with the model.
        super.m_7392_(e, entityYaw, partial, pose, buffer, light);
    }

    /** Idle stance: bent forward with a faint breathing sway. */
    private static void pose(PlayerModel<LivingEntity> m, float age) {
        // The sine gives a sway of at most ±0.03, with one cycle about every 52 ticks (2π/0.12).
        // It is added to some parts and subtracted from others.
        float breathe = Mth.m_14031_(age * 0.12f) * 0.03f;
        m.m_8009_(true);

        // gesture only ever writes f_104203_, f_104204_ and f_104205_, so the f_104201_ and
        // f_104202_ values set here hold through every gesture.
        m.f_102808_.f_104203_ = -0.15f; m.f_102808_.f_104204_ = 0f;    m.f_102808_.f_104201_ = 4.2f;
        m.f_102810_.f_104203_ = 0.5f + breathe; m.f_102810_.f_104204_ = 0f; m.f_102810_.f_104201_ = 3.2f;
        // Arms raised forward.
        m.f_102811_.f_104203_ = -0.85f - breathe; m.f_102811_.f_104204_ = -0.15f; m.f_102811_.f_104205_ = 0.2f;  m.f_102811_.f_104201_ = 5.2f;
        m.f_102812_.f_104203_ = -1.05f + breathe;  m.f_102812_.f_104204_ = 0.2f;   m.f_102812_.f_104205_ = -0.15f; m.f_102812_.f_104201_ = 5.2f;
        // Legs set back under the bent torso.
        m.f_102813_.f_104203_ = 0.15f;  m.f_102813_.f_104202_ = 4f; m.f_102813_.f_104201_ = 12.2f;
        m.f_102814_.f_104203_ = -0.2f;   m.f_102814_.f_104202_ = 4f;   m.f_102814_.f_104201_ = 12.2f;

        // The outer layer is synced here too, so for pose id 0, where gesture returns early, it
        // already matches.
        copyParts(m);
    }

    /**
     * Gestures driven by the entity's pose id; {@code t} runs 0→1 over the gesture.
     * Returns extra yaw in degrees.
     */
    private static float gesture(PlayerModel<LivingEntity> m, byte pool, float t) {
        if (pool == 0) return 0f;
        // w is a signed weight. For t below 0.3 it runs from 0 to -1 as a wind-up, then from 0 up
        // to 1, reaching 1 at t=0.6 and holding there. For example, t=0.15 gives -0.5 and t=0.45
        // gives 0.5.
        float w = t < 0.3f ? -t / 0.3f : Math.min(1f, (t - 0.3f) / 0.3f);
        float yaw = 0f;
        switch (pool) {
            case 1 -> {
                // Body bent low, head raised.
                m.f_102810_.f_104203_ = 0.85f; m.f_102808_.f_104203_ = -0.6f;
                m.f_102811_.f_104203_ = 0.9f; m.f_102811_.f_104205_ = 0.35f;
                m.f_102812_.f_104203_ = 0.9f; m.f_102812_.f_104205_ = -0.35f;
                m.f_102813_.f_104203_ = 0.6f; m.f_102814_.f_104203_ = -0.7f;
            }
            case 2 -> {
                // At w=-1 these give -1.2 and 2.8, and at w=1 they give -2.0 and -1.0, so the arm
                // sweeps across. Case 3 mirrors this on the other arm.
                m.f_102811_.f_104203_ = -1.6f - w * 0.4f; m.f_102811_.f_104204_ = 0.9f - w * 1.9f;
                m.f_102810_.f_104204_ = -0.3f + w * 0.6f;
            }
            case 3 -> {
                m.f_102812_.f_104203_ = -1.6f - w * 0.4f; m.f_102812_.f_104204_ = -0.9f + w * 1.9f;
                m.f_102810_.f_104204_ = 0.3f - w * 0.6f;
            }
            case 4 -> {
                // Cases that use max(0, w) ignore the wind-up and hold still for the first 30% of
                // t. Here the arms go from -2.9 to -0.8.
                float arm = -2.9f + Math.max(0f, w) * 2.1f;
                m.f_102811_.f_104203_ = arm; m.f_102812_.f_104203_ = arm;
                m.f_102811_.f_104205_ = 0.1f; m.f_102812_.f_104205_ = -0.1f;
                m.f_102810_.f_104203_ = 0.3f + Math.max(0f, w) * 0.4f;
            }
            case 5 -> {
                // One full turn over the gesture; arms flared out.
                m.f_102811_.f_104205_ = 1.4f; m.f_102812_.f_104205_ = -1.4f;
                m.f_102811_.f_104203_ = -0.2f; m.f_102812_.f_104203_ = -0.2f;
                // The spin is returned rather than set on a part, because the whole model turns in
                // m_7392_. At t=1 it is a full 360, which looks the same as no turn.
                yaw = t * 360f;
            }
            case 6 -> {
                m.f_102811_.f_104203_ = -0.3f - Math.max(0f, w) * 1.5f;
                m.f_102811_.f_104204_ = 0.1f;
                m.f_102812_.f_104203_ = -1.2f;
                m.f_102810_.f_104203_ = 0.6f + Math.max(0f, w) * 0.2f;
            }
            case 7 -> {
                m.f_102811_.f_104203_ = 0.4f - Math.max(0f, w) * 3f;
                m.f_102811_.f_104205_ = 0.3f;
                m.f_102810_.f_104203_ = 0.6f - Math.max(0f, w) * 0.7f;
                m.f_102808_.f_104203_ = -0.15f - Math.max(0f, w) * 0.3f;
            }
            // Unknown ids keep the idle stance but still sync the outer layer below.
            default -> { }
        }
        copyParts(m);
        return yaw;
    }

    /** Copies the base parts' transforms onto the outer skin layers. */
    private static void copyParts(PlayerModel<LivingEntity> m) {
        // Must run after every change to the base parts. Because the model is shared, the outer
        // layer would otherwise keep the previous stance.
        m.f_102809_.m_104315_(m.f_102808_);
        m.f_103378_.m_104315_(m.f_102810_);
        m.f_103375_.m_104315_(m.f_102811_);
        m.f_103374_.m_104315_(m.f_102812_);
        m.f_103377_.m_104315_(m.f_102813_);
        m.f_103376_.m_104315_(m.f_102814_);
    }

    @Override
    public ResourceLocation m_5478_(ShadowDanceShadowEntity e) {
        UUID owner = e.getOwnerId();
        // Follows the same order as in m_7392_: no owner gives the generic default skin, a known
        // player gives that player's skin, and an unknown UUID gets the default skin tied to it.
        if (owner == null) return DefaultPlayerSkin.m_118626_();
        ClientPacketListener c = Minecraft.m_91087_().m_91403_();
        PlayerInfo info = c == null ? null : c.m_104949_(owner);
        return info != null ? info.m_105337_() : DefaultPlayerSkin.m_118627_(owner);
    }
}
