/*
 * Tracks which players are reported as fully enraged and surrounds each one with embers, rising
 * particles, a periodic particle above the head and a repeating ground ring. onRage is the entry
 * point. It adds a player to ENRAGED or removes one from it, and it stores charges and the full
 * flag whenever the id is the local player's. onClientTick runs at the end of each unpaused client
 * tick and draws the effects for every enraged player found in the level. PULSE_AGE times each
 * player's ring and loses its entry when rage ends; logout resets everything.
 */
package com.calnotia.aylelrpgspells.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Client-side Rage visuals: embers, rising particles and a red ground pulse
 * around fully enraged players. Also tracks the local player's rage state.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells", value = Dist.CLIENT)
public final class WarriorRageClientEffect {

    private static final DustParticleOptions EMBER = new DustParticleOptions(new Vector3f(0.48f, 0.04f, 0.07f), 0.9f);
    private static final DustParticleOptions PULSE = new DustParticleOptions(new Vector3f(0.61f, 0.06f, 0.09f), 1.1f);

    /**
     * These change only from messages about the local player and are read through ownCharges() and
     * ownFull(); they stay 0 and false until such a message arrives.
     */
    private static int ownCharges;
    private static boolean ownFull;

    private static final Set<UUID> ENRAGED = new HashSet<>();
    /**
     * The counter is incremented only on ticks where the player is found and drawn, so it doesn't
     * advance while the player is missing or m_20145_ is true.
     */
    private static final Map<UUID, Integer> PULSE_AGE = new HashMap<>();

    private WarriorRageClientEffect() {
    }

    public static void onRage(UUID playerId, int charges, boolean full) {
        Minecraft mc = Minecraft.m_91087_();
        // With no local player, only the shared set changes.
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(playerId)) {
            ownCharges = charges;
            ownFull = full;
        }
        if (full) {
            ENRAGED.add(playerId);
        } else {
            ENRAGED.remove(playerId);
            // Removing the counter makes the next rage start its ring cycle over.
            PULSE_AGE.remove(playerId);
        }
    }

    public static int ownCharges() {
        return ownCharges;
    }

    public static boolean ownFull() {
        return ownFull;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ENRAGED.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.m_91104_()) return;
        long time = level.m_46467_();

        for (UUID id : ENRAGED) {
            Player player = level.m_46003_(id);
            // A skipped player stays in ENRAGED and resumes drawing once found again.
            if (player == null || player.m_20145_()) continue;
            double x = player.m_20185_();
            double y = player.m_20186_();
            double z = player.m_20189_();

            for (int k = 0; k < 2; k++) {
                // Two embers sit π apart and orbit 0.35 rad per tick. Each is at a random radius
                // of 0.4 to 0.6 and a height of 0.1 to 0.5 above the feet.
                double a = (time * 0.35 + k * Math.PI) % (Math.PI * 2);
                double r = 0.4 + level.f_46441_.m_188500_() * 0.2;
                level.m_7106_(EMBER,
                        x + Math.cos(a) * r, y + 0.1 + level.f_46441_.m_188500_() * 0.4, z + Math.sin(a) * r,
                        0, 0, 0);
            }
            // Every fourth tick, one particle rises at 0.08 per tick from within ±0.4 of the
            // player.
            if ((time & 3L) == 0) {
                level.m_7106_(ParticleTypes.f_123784_,
                        x + (level.f_46441_.m_188500_() - 0.5) * 0.8, y + 0.3,
                        z + (level.f_46441_.m_188500_() - 0.5) * 0.8, 0, 0.08, 0);
            }

            // Once every 20 level ticks, a particle appears 0.35 above the top of the player.
            if (time % 20 == 0) {
                level.m_7106_(ParticleTypes.f_123792_, x, y + player.m_20206_() + 0.35, z, 0, 0, 0);
            }

            // merge starts each counter at 1 and counts up, and % 20 makes a 20-tick cycle. Rings
            // draw at ages 0, 2, 4, 6 and 8, with radius growing from 0.5 to 1.06; the other ten
            // ticks stay dark.
            int age = PULSE_AGE.merge(id, 1, Integer::sum) % 20;
            if (age < 10 && (age & 1) == 0) {
                double radius = 0.5 + age * 0.07;
                for (int i = 0; i < 16; i++) {
                    double a = i * (Math.PI * 2 / 16);
                    level.m_7106_(PULSE,
                            x + Math.cos(a) * radius, y + 0.05, z + Math.sin(a) * radius, 0, 0, 0);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onClientLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ENRAGED.clear();
        PULSE_AGE.clear();
        // Local rage is reset too, so values from a finished session don't carry over.
        ownCharges = 0;
        ownFull = false;
    }
}
