package com.calnotia.aylelrpgspells.client;

import com.calnotia.aylelrpgspells.CalnotiaRPGSpells;
import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.spell.builtin.DelugeSpellDefinition;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Effets client de la pluie de Déluge.
 *
 * <p>Le client enregistre les zones annoncées par le serveur, les transmet à
 * CalnotiaRPGLeveling, force l'intensité de pluie quand la caméra est dans une
 * zone, dessine un rideau de pluie au bord des zones proches et ajoute des
 * gouttes dans les biomes sans précipitations.</p>
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = CalnotiaRPGSpells.MOD_ID, value = Dist.CLIENT)
public final class DelugeRainClientEffects {

    /** Zone annoncée par le serveur : qui pleut, quand l'annonce expire. */
    private static final Map<UUID, Long> RAINS = new HashMap<>();
    /** Marge après la dernière annonce. */
    private static final int SAFETY_TICKS = 40;
    /** Durée enregistrée quand le serveur n'annonce pas de durée restante. */
    private static final int UNKNOWN_DURATION_TICKS = 12000;
    /** Distance (au-delà du rayon) jusqu'à laquelle le rideau se dessine. */
    private static final double CURTAIN_DISTANCE = 24.0;

    /** Intensité actuelle de la pluie magique. */
    private static float magicRain = 0.0F;
    /** True tant que nous imposons l'intensité de pluie. */
    private static boolean overriding = false;
    /** Monde du dernier tick (sert à détecter un changement de monde). */
    private static ClientLevel lastLevel;

    private DelugeRainClientEffects() {}

    // ---- Réception du réseau ----

    /**
     * Appelé à chaque annonce serveur. Chaque paquet remplace la zone
     * correspondante.
     */
    public static void onRainState(UUID casterId, boolean raining, int remainingTicks) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }

        if (level != lastLevel) {
            resetFor(level);
        }

        // La zone n'est transmise à CalnotiaRPGLeveling que si le lanceur
        // existe dans ce monde client.
        Player caster = level.m_46003_(casterId);
        if (!raining) {
            RAINS.remove(casterId);
            if (caster != null) {
                LevelingBridge.clearMagicRainZone(caster);
            }
            return;
        }

        int duration = remainingTicks > 0 ? remainingTicks : UNKNOWN_DURATION_TICKS;
        RAINS.put(casterId, level.m_46467_() + duration + SAFETY_TICKS);

        // Paramètres de zone issus de DelugeSpellDefinition.
        if (caster != null) {
            DelugeSpellDefinition d = DelugeSpellDefinition.INSTANCE;
            LevelingBridge.setMagicRainZone(
                    caster,
                    d.getRainRadius(),
                    d.getVerticalRange(),
                    d.requiresOpenSky(),
                    45
            );
        }
    }

    private static void resetFor(ClientLevel level) {
        lastLevel = level;
        RAINS.clear();
        magicRain = 0.0F;
        overriding = false;
    }

    // ---- Boucle ----

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (RAINS.isEmpty() && !overriding) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level != lastLevel) {
            resetFor(level);
            return;
        }
        if (level == null || mc.m_91104_()) {
            return;
        }

        // Entité caméra, à défaut le joueur local.
        Entity viewer = mc.m_91288_() != null ? mc.m_91288_() : mc.f_91074_;
        if (viewer == null) {
            return;
        }

        DelugeSpellDefinition spell = DelugeSpellDefinition.INSTANCE;
        double radius = spell.getRainRadius();
        double vertical = spell.getVerticalRange();
        long now = level.m_46467_();

        boolean inside = false;
        Iterator<Map.Entry<UUID, Long>> iterator = RAINS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            if (now > entry.getValue()) {
                iterator.remove();
                continue;
            }

            Player caster = level.m_46003_(entry.getKey());
            if (caster == null) {
                // Lanceur absent de ce monde client : la zone reste
                // enregistrée jusqu'à son expiration.
                continue;
            }
            if (now % 20L == 0L) {
                LevelingBridge.setMagicRainZone(
                        caster,
                        radius,
                        vertical,
                        spell.requiresOpenSky(),
                        45
                );
            }

            double dx = viewer.m_20185_() - caster.m_20185_();
            double dz = viewer.m_20189_() - caster.m_20189_();
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            double dy = Math.abs(viewer.m_20186_() - caster.m_20186_());

            if (horizontal <= radius && dy <= vertical) {
                inside = true;
                continue;
            }

            if (horizontal <= radius + CURTAIN_DISTANCE) {
                spawnCurtain(level, caster, viewer, radius, horizontal);
            }
        }

        // L'intensité rampe vers 1 dans une zone, vers 0 sinon.
        float target = inside ? 1.0F : 0.0F;
        magicRain += (target - magicRain) * 0.05F;
        if (Math.abs(target - magicRain) < 0.01F) {
            magicRain = target;
        }

        float real = level.m_6106_().m_6533_() ? 1.0F : 0.0F;
        if (magicRain > 0.0F) {
            level.m_46734_(Math.max(magicRain, real));
            overriding = true;
        } else if (overriding) {
            // Rend la météo naturelle.
            level.m_46734_(real);
            overriding = false;
        }

        if (inside) {
            spawnDryBiomeDrops(level, viewer);
        }
    }

    /**
     * Gouttes sur le bord du cylindre de la zone, du côté tourné vers le
     * joueur : un rideau de pluie vu de l'extérieur.
     */
    private static void spawnCurtain(ClientLevel level, Player caster, Entity viewer,
                                     double radius, double horizontal) {
        if (horizontal < 0.001) {
            return;
        }
        RandomSource random = level.f_46441_;
        double centerAngle = Math.atan2(viewer.m_20189_() - caster.m_20189_(),
                viewer.m_20185_() - caster.m_20185_());

        // Quelques gouttes sur l'arc du mur face au joueur.
        for (int i = 0; i < 6; i++) {
            double a = centerAngle + (random.m_188500_() - 0.5) * 0.7;
            double x = caster.m_20185_() + Math.cos(a) * radius;
            double z = caster.m_20189_() + Math.sin(a) * radius;
            double y = viewer.m_20186_() + random.m_188500_() * 10.0;
            level.m_7106_(ParticleTypes.f_123804_, x, y, z, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Gouttes simulées autour du joueur quand son biome n'a aucune
     * précipitation.
     */
    private static void spawnDryBiomeDrops(ClientLevel level, Entity viewer) {
        BlockPos viewerPos = viewer.m_20183_();
        if (level.m_204166_(viewerPos).m_203334_().m_264600_(viewerPos) != Biome.Precipitation.NONE) {
            return;
        }

        RandomSource random = level.f_46441_;
        for (int i = 0; i < 14; i++) {
            double x = viewer.m_20185_() + (random.m_188500_() - 0.5) * 20.0;
            double z = viewer.m_20189_() + (random.m_188500_() - 0.5) * 20.0;
            double y = viewer.m_20186_() + 6.0 + random.m_188500_() * 6.0;
            level.m_7106_(ParticleTypes.f_123804_, x, y, z, 0.0, 0.0, 0.0);
        }
    }
}
