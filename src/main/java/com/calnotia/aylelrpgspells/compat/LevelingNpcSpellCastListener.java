/*
 * Handles NPC spell-cast events from the leveling API on the server. It builds the spell's
 * projectile, places and aims it, limits its range, sends a cast-effect packet to nearby players,
 * spawns it and marks the event handled. EXECUTE mode needs a target and supports only fireball
 * and aquatic_orb, both locked onto that target. DEMO mode supports big_fireball and water_bubble,
 * with no target. Any other id, or a missing target, yields null and leaves the event unhandled.
 * Every NPC projectile is built at one fixed spell level.
 */
package com.calnotia.aylelrpgspells.compat;

import com.calnotia.aylelrpgleveling.api.event.CalnotiaNpcSpellCastEvent;
import com.calnotia.aylelrpgspells.CalnotiaRPGSpells;
import com.calnotia.aylelrpgspells.entity.AquaticOrbProjectile;
import com.calnotia.aylelrpgspells.entity.FireballProjectile;
import com.calnotia.aylelrpgspells.entity.WaterBubbleProjectile;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellCastEffectPacket;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;
import com.calnotia.aylelrpgspells.spell.builtin.AquaticOrbSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.WaterBubbleSpellDefinition;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.PacketDistributor;

/**
 * Répond à {@link CalnotiaNpcSpellCastEvent} de Leveling : fait apparaître le projectile du sort
 * lancé par un PNJ, en mode exécution (cible verrouillée) ou démonstration.
 */
public final class LevelingNpcSpellCastListener {

    /** Niveau de sort utilisé pour les projectiles d'un PNJ. */
    private static final int NPC_SPELL_LEVEL = 10;

    public static void register() {
        try {
            MinecraftForge.EVENT_BUS.addListener(LevelingNpcSpellCastListener::onNpcSpellCast);
        } catch (Throwable ignored) {
            // API Leveling absente : rien à écouter.
        }
    }

    private static void onNpcSpellCast(CalnotiaNpcSpellCastEvent event) {
        // An event already marked handled is ignored, so this listener spawns no second projectile
        // for it.
        if (event.isHandled()) return; // déjà traité.
        LivingEntity caster = event.getCaster();
        Level level = caster.m_9236_();
        if (level.m_5776_()) return; // serveur uniquement

        try {
            // Any mode other than DEMO goes to createExecution.
            Projectile projectile = event.getMode() == CalnotiaNpcSpellCastEvent.Mode.DEMO
                    ? createDemo(level, caster, event.getSpellId())
                    : createExecution(level, caster, event.getSpellId(), event.getTarget());
            if (projectile == null) return; // pas un sort projectile pris en charge.

            // Le projectile est centré verticalement sur l'origine du lancer.
            Vec3 origin = event.getOrigin();
            Vec3 start = origin.m_82492_(0, projectile.m_20206_() / 2, 0);
            projectile.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
            // Trajectoire : centre de la cible pour une exécution, direction de l'événement sinon.
            Vec3 direction = event.getDirection();
            LivingEntity target = event.getTarget();
            if (event.getMode() == CalnotiaNpcSpellCastEvent.Mode.EXECUTE && target != null) {
                direction = target.m_20191_().m_82399_().m_82546_(origin);
            }
            // Direction nulle : tir vers le haut.
            if (direction.m_82556_() < 1.0E-4D) direction = new Vec3(0, 1, 0);
            // Speed comes from speedOf: the spell-defined value for aquatic_orb and water_bubble,
            // and 0.7 for both fireball ids.
            projectile.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_,
                    speedOf(event.getSpellId()), 0.0F);
            // Range is measured from the adjusted start position, not from the raw event origin.
            setRange(projectile, start, event.getRange());

            // VFX de lancer aux joueurs proches, puis le projectile réel.
            ModNetwork.CHANNEL.send(
                    PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                            origin.f_82479_, origin.f_82480_, origin.f_82481_, 64, level.m_46472_())),
                    new SpellCastEffectPacket(event.getSpellId(), origin.f_82479_, origin.f_82480_, origin.f_82481_));
            level.m_7967_(projectile);
            // The event is marked handled only after the spawn, so an exception earlier leaves it
            // unhandled.
            event.setHandled();
        } catch (Exception e) {
            CalnotiaRPGSpells.LOGGER.error("[CalnotiaRPGSpells] Sort de PNJ « {} » impossible", event.getSpellId(), e);
        }
    }

    /** Projectile d'EXÉCUTION : verrouillé sur la cible. Autres sorts → null. */
    private static Projectile createExecution(Level level, LivingEntity caster, String spellId, LivingEntity target) {
        if (target == null) return null; // l'exécution exige une cible.
        // Both execution projectiles get NPC mode 1 and a lock on the target. The fireball
        // constructor takes the spell id; the aquatic orb's does not.
        return switch (spellId) {
            case "fireball" -> {
                FireballProjectile p = new FireballProjectile(level, caster, spellId, NPC_SPELL_LEVEL);
                p.setNpcMode((byte) 1); // exécution
                p.lockOn(target);
                yield p;
            }
            case "aquatic_orb" -> {
                AquaticOrbProjectile p = new AquaticOrbProjectile(level, caster, NPC_SPELL_LEVEL);
                p.setNpcMode((byte) 1); // exécution
                p.lockOn(target);
                yield p;
            }
            default -> null;
        };
    }

    /** Projectile de DÉMONSTRATION, sans cible. Autres sorts → null. */
    private static Projectile createDemo(Level level, LivingEntity caster, String spellId) {
        return switch (spellId) {
            case "big_fireball" -> {
                // Only big_fireball is checked against the registry; water_bubble is built whether
                // or not it is registered.
                if (SpellRegistry.get(spellId) == null) yield null; // sort non enregistré
                FireballProjectile p = new FireballProjectile(level, caster, spellId, NPC_SPELL_LEVEL);
                p.setNpcMode((byte) 2); // démonstration
                yield p;
            }
            case "water_bubble" -> {
                WaterBubbleProjectile p = new WaterBubbleProjectile(level, caster, NPC_SPELL_LEVEL);
                p.setNpcDemo();
                yield p;
            }
            default -> null;
        };
    }

    private static float speedOf(String spellId) {
        return switch (spellId) {
            case "aquatic_orb" -> AquaticOrbSpellDefinition.INSTANCE.getProjectileSpeed();
            case "water_bubble" -> WaterBubbleSpellDefinition.INSTANCE.getProjectileSpeed();
            default -> 0.7F;
        };
    }

    /**
     * Fixe la portée (dissipation à distance du point de lancer) côté projectile. Les classes ne
     * partagent pas d'interface commune : on branche sur le type concret.
     */
    private static void setRange(Projectile projectile, Vec3 start, double range) {
        // Any other projectile type would get no range limit; the factories above produce only
        // these three types.
        if (projectile instanceof FireballProjectile p) p.setRange(start, range);
        else if (projectile instanceof AquaticOrbProjectile p) p.setRange(start, range);
        else if (projectile instanceof WaterBubbleProjectile p) p.setRange(start, range);
    }

    private LevelingNpcSpellCastListener() {}
}
