/*
 * Shows a timed shield as a faint gold ellipsoid with three orbiting note models around an entity.
 * receive records or replaces a Bubble stamped with the current level time and plays a burst of
 * particles. onRenderLevel runs in the AFTER_PARTICLES stage and draws each bubble at the entity's
 * interpolated center, relative to the camera. The bubble grows over GROW_TICKS and fades over the
 * last FADE_TICKS. A bubble is removed when its time runs out, its entity is gone or dead, or,
 * after a grace period, LevelingBridge reports no shield left. drawSphere and vertex build the
 * ellipsoid, and BUBBLES is cleared on Clone and LoggingOut.
 */
package com.calnotia.aylelrpgspells.client;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.entity.WanderingNoteRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Draws Wandering Note's shield bubble and its orbiting notes around shielded entities. */
@Mod.EventBusSubscriber(modid = "aylelrpgspells", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WanderingNoteShieldBubbleRenderer {

    private static final float GROW_TICKS = 5.0F;
    private static final float FADE_TICKS = 10.0F;
    // Ticks after the start before an empty shield ends the bubble.
    private static final long SHIELD_CHECK_GRACE_TICKS = 10L;
    /**
     * The sphere has LAT bands from pole to pole and LON slices around, so 8 × 16 = 128 quads and
     * 512 vertices per bubble.
     */
    private static final int LAT = 8;
    private static final int LON = 16;

    private record Bubble(int entityId, long startTick, int durationTicks) {
    }

    private static final List<Bubble> BUBBLES = new ArrayList<>();

    private static final DustParticleOptions GOLD_BURST =
            new DustParticleOptions(new Vector3f(1.0f, 0.86f, 0.42f), 1.0f);

    private WanderingNoteShieldBubbleRenderer() {
    }

    /** Start (or restart) shield visuals for entityId, with burst from its current center. */
    public static void receive(int entityId, int durationTicks) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || durationTicks <= 0) return;
        // Each entity keeps at most one bubble; a new packet restarts its timing.
        BUBBLES.removeIf(bubble -> bubble.entityId() == entityId);
        // The bubble is recorded before the entity is looked up, so an entity not yet present
        // still gets a bubble. The next render drops it if the entity is still missing.
        BUBBLES.add(new Bubble(entityId, level.m_46467_(), durationTicks));
        Entity ent = level.m_6815_(entityId);
        if (ent == null) return;
        // The burst starts at the vertical middle: the entity's position plus half of m_20206_.
        double cy = ent.m_20186_() + ent.m_20206_() / 2.0;
        for (int i = 0; i < 18; i++) {
            double a = Math.PI * 2.0 * i / 18;
            // There are 18 particles, 20° apart, with horizontal speed 0.15 and a random vertical
            // speed between -0.05 and 0.05.
            level.m_7106_(GOLD_BURST, ent.m_20185_(), cy, ent.m_20189_(),
                    Math.cos(a) * 0.15, (level.f_46441_.m_188500_() - 0.5) * 0.10, Math.sin(a) * 0.15);
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (BUBBLES.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        float partial = event.getPartialTick();
        long now = level.m_46467_();

        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        Iterator<Bubble> it = BUBBLES.iterator();
        while (it.hasNext()) {
            Bubble bubble = it.next();
            // Adding the partial tick makes the age fractional, so growth and fading stay smooth
            // between ticks.
            float age = (now - bubble.startTick()) + partial;
            Entity entity = level.m_6815_(bubble.entityId());
            // This also drops a bubble whose start lies more than one tick after the current level
            // time.
            if (age > bubble.durationTicks() || age < -1.0F || entity == null || !entity.m_6084_()) {
                it.remove();
                continue;
            }
            // The grace check uses whole ticks, so the shield amount is ignored for the first 10
            // ticks. It is checked only for living entities and only when LevelingBridge is
            // loaded.
            if (now - bubble.startTick() > SHIELD_CHECK_GRACE_TICKS
                    && entity instanceof LivingEntity living
                    && LevelingBridge.isLoaded()
                    && LevelingBridge.getClientShieldAmount(living) <= 0.0F) {
                it.remove();
                continue;
            }
            // Both factors are capped at 1: grow is 0.5 at age 2.5, and with a duration of 100,
            // fade is 0.5 at age 95. Since older bubbles were removed above, fade never drops
            // below 0 here.
            float grow = Math.min(1.0F, age / GROW_TICKS);
            float fade = Math.min(1.0F, (bubble.durationTicks() - age) / FADE_TICKS);

            // The center is interpolated between the entity's previous position fields and its
            // current position using the partial tick.
            double x = Mth.m_14139_(partial, entity.f_19854_, entity.m_20185_());
            double y = Mth.m_14139_(partial, entity.f_19855_, entity.m_20186_()) + entity.m_20206_() / 2.0;
            double z = Mth.m_14139_(partial, entity.f_19856_, entity.m_20189_());
            // Each radius is half the entity's size plus a margin, scaled by grow: a width of 0.6
            // at full growth gives rx = 0.3 + 0.45 = 0.75.
            float rx = (entity.m_20205_() * 0.5f + 0.45f) * grow;
            float ry = (entity.m_20206_() * 0.5f + 0.30f) * grow;

            // The outer push moves to the entity center relative to the camera; it must be matched
            // by the pop after the notes so the offset doesn't leak into later bubbles.
            pose.m_85836_();
            pose.m_85837_(x - cam.f_82479_, y - cam.f_82480_, z - cam.f_82481_);
            VertexConsumer consumer = buffers.m_6299_(RenderType.m_110502_());
            // Alpha peaks at 0.10 and falls to 0 with fade.
            drawSphere(pose, consumer, rx, ry, 0.10F * fade);
            buffers.m_109912_(RenderType.m_110502_());
            for (int k = 0; k < 3; k++) {
                // The three notes are 2π/3 apart and advance 0.11 rad per tick, about 57 ticks per
                // orbit. They circle at 1.02 × rx and bob at 1.7 times the orbit rate with an
                // amplitude of 0.35 × ry.
                float phase = age * 0.11F + k * 6.2831855F / 3.0F;
                pose.m_85836_();
                pose.m_252880_(Mth.m_14089_(phase) * rx * 1.02F,
                        Mth.m_14031_(phase * 1.7F) * ry * 0.35F,
                        Mth.m_14031_(phase) * rx * 1.02F);
                // The note is rotated by the negated camera.m_90590_() angle, then scaled. The
                // -0.5 shift centers a model spanning 0 to 1 on its orbit point.
                pose.m_252781_(Axis.f_252436_.m_252977_(-camera.m_90590_()));
                // Full size is 0.28, shrinking with both grow and fade.
                float s = 0.28F * grow * Math.max(0.0F, fade);
                pose.m_85841_(s, s, s);
                pose.m_252880_(-0.5F, -0.5F, -0.5F);
                WanderingNoteRenderer.renderEffectModel(
                        WanderingNoteRenderer.NOTE_GOLD_MODEL, pose, buffers);
                pose.m_85849_();
            }
            pose.m_85849_();
        }
        buffers.m_109911_();
    }

    private static void drawSphere(PoseStack pose, VertexConsumer consumer,
                                   float rx, float ry, float alpha) {
        // Nothing is drawn at zero alpha, for example on the final tick, when fade reaches 0.
        if (alpha <= 0.0F) return;
        Matrix4f m = pose.m_85850_().m_252922_();
        float r = 1.0F, g = 0.82F, b = 0.35F;
        for (int i = 0; i < LAT; i++) {
            // Latitude runs from -π/2 at i = 0 to π/2 at i = LAT. Each quad emits its corners in
            // the order (t0,p0), (t1,p0), (t1,p1), (t0,p1).
            float t0 = 3.1415927F * i / LAT - 1.5707964F;
            float t1 = 3.1415927F * (i + 1) / LAT - 1.5707964F;
            for (int j = 0; j < LON; j++) {
                float p0 = 6.2831855F * j / LON;
                float p1 = 6.2831855F * (j + 1) / LON;
                vertex(consumer, m, rx, ry, t0, p0, r, g, b, alpha);
                vertex(consumer, m, rx, ry, t1, p0, r, g, b, alpha);
                vertex(consumer, m, rx, ry, t1, p1, r, g, b, alpha);
                vertex(consumer, m, rx, ry, t0, p1, r, g, b, alpha);
            }
        }
    }

    private static void vertex(VertexConsumer consumer, Matrix4f m, float rx, float ry,
                               float theta, float phi, float r, float g, float b, float a) {
        // These are ellipsoid coordinates: x = cosθ·cosφ·rx, y = sinθ·ry, z = cosθ·sinφ·rx, so
        // both horizontal axes share rx.
        float c = Mth.m_14089_(theta);
        consumer.m_252986_(m, c * Mth.m_14089_(phi) * rx, Mth.m_14031_(theta) * ry,
                        c * Mth.m_14031_(phi) * rx)
                .m_85950_(r, g, b, a)
                .m_5752_();
    }

    /**
     * A Clone event also empties the list, so bubbles from before it are not drawn afterward.
     */
    @SubscribeEvent
    public static void onClientPlayerClone(
            ClientPlayerNetworkEvent.Clone event) {
        BUBBLES.clear();
    }

    @SubscribeEvent
    public static void onClientLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        BUBBLES.clear();
    }
}
