/*
 * Turns a "cast_taunt" gesture into a delayed ring of red and gold dust that spreads outward from
 * the caster. onGesture queues a Wave whose start is SHOUT_DELAY ticks past the current level time
 * from m_46467_. onClientTick runs at the end of each client tick while the game is not paused. It
 * draws each started wave on even ages and drops the wave once it is past WAVE_TICKS or its caster
 * can no longer be found. Both handlers share the WAVES list, which is emptied on logout.
 */
package com.calnotia.aylelrpgspells.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Client-side Taunt effect: after a short shout delay, a ring of particles
 * expands outward from the caster.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells", value = Dist.CLIENT)
public final class TauntWaveClientEffect {

    private static final int SHOUT_DELAY = 9;
    private static final int WAVE_TICKS = 14;
    private static final float WAVE_RADIUS = 7.5f;
    private static final int WAVE_POINTS = 40;

    private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(0.75f, 0.15f, 0.17f), 1.2f);
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(0.91f, 0.73f, 0.23f), 1.1f);

    private record Wave(UUID casterId, long startTick) {
    }

    private static final List<Wave> WAVES = new ArrayList<>();

    private TauntWaveClientEffect() {
    }

    public static void onGesture(UUID casterId, String animation) {
        if (!"cast_taunt".equals(animation)) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        // The start is stored in the future, so the tick loop waits SHOUT_DELAY ticks before
        // drawing; a repeated gesture adds a second wave rather than replacing the first.
        WAVES.add(new Wave(casterId, level.m_46467_() + SHOUT_DELAY));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || WAVES.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.m_91104_()) return;
        long now = level.m_46467_();
        Iterator<Wave> it = WAVES.iterator();
        while (it.hasNext()) {
            Wave w = it.next();
            long age = now - w.startTick;
            // A wave that hasn't started yet is skipped but kept in the list.
            if (age < 0) continue;
            Player caster = level.m_46003_(w.casterId);
            // Ages 0 through WAVE_TICKS are kept, so a wave lives 15 ticks; a caster missing from
            // the level ends the wave at once.
            if (age > WAVE_TICKS || caster == null) {
                it.remove();
                continue;
            }
            // Only even ages draw (0, 2, ..., 14), giving 8 rings per wave.
            if ((age & 1L) != 0) continue;
            float t = age / (float) WAVE_TICKS;
            // The radius goes linearly from 0.4 to WAVE_RADIUS: at age 7, t = 0.5 and the radius
            // is 0.4 + 0.5 × 7.1 = 3.95.
            double radius = 0.4 + t * (WAVE_RADIUS - 0.4);
            double y = caster.m_20186_() + 0.08;
            for (int i = 0; i < WAVE_POINTS; i++) {
                double a = i * (Math.PI * 2 / WAVE_POINTS);
                level.m_7106_(RED, caster.m_20185_() + Math.cos(a) * radius, y,
                        caster.m_20189_() + Math.sin(a) * radius, 0, 0, 0);
                // The gold ring sits 0.6 inside the red one, but never under 0.2. Its angle is
                // shifted by half a step so each gold point falls between two red ones.
                double inner = Math.max(0.2, radius - 0.6);
                double b = a + Math.PI / WAVE_POINTS;
                level.m_7106_(GOLD, caster.m_20185_() + Math.cos(b) * inner, y,
                        caster.m_20189_() + Math.sin(b) * inner, 0, 0, 0);
            }
        }
    }

    @SubscribeEvent
    public static void onClientLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        WAVES.clear();
    }
}
