/*
 * Defines the thread_blade thief spell, a singleton whose clamped config getters feed both the
 * tooltip text and the cast. On cast completion it takes the range, right-hand start point, lock
 * target and aim point once, then launches a dagger toward them. At the twin_blade milestone it
 * schedules a second, weaker dagger that reuses that same lock and aim point. At the slow
 * milestone the recall hook adds an effect after the parent class's recall handling.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.entity.ThiefDaggerEntity;
import com.calnotia.aylelrpgspells.handler.ThiefSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

/**
 * FILS TRANCHANTS (cast_thief_throw). Lance une dague tranchante vers la cible verrouillée,
 * sinon vers le point visé (portée = réglage).
 * <b>Palier 10 – Double lame</b> : une 2e dague tranchante part (après twin_delay_ticks) vers
 * la même cible, à twin_damage_percent % des dégâts.
 * <b>Palier 20 – Ralentissant</b> : le rappel d'une dague plantée applique une lenteur
 * (slow_amplifier, slow_duration_ticks).
 */
public class ThreadBladeSpellDefinition extends ThiefSpellDefinition {

    /**
     * Shared singleton; the private constructor means every caller uses this one instance.
     */
    public static final ThreadBladeSpellDefinition INSTANCE = new ThreadBladeSpellDefinition();
    public static final String ID = "thread_blade";
    /**
     * Milestone ids returned by milestone10 and milestone20 and compared in
     * getMilestoneDescription and hasMilestone, so they must stay identical across those uses.
     */
    public static final String MILESTONE_SLOW = "slow";
    public static final String MILESTONE_TWIN_BLADE = "twin_blade";

    private ThreadBladeSpellDefinition() {}

    @Override public String getId() { return ID; }

    @Override public Item getSpellItem() { return ModItems.THREAD_BLADE_BOOK.get(); }

    // Le cast dure le swing du geste : on lance la dague tranchante droite des sa fin.
    @Override protected int defaultCost() { return 8; }
    @Override protected int defaultCooldownTicks() { return 120; }
    @Override public int getCastDurationTicks() { return 4; }

    @Override public String getDefaultCastAnimation() { return "cast_thief_throw"; }

    @Override public double getDefaultBaseDamage() { return 7.59; }
    @Override public double getDefaultRatioPercent() { return 63.25; }
    @Override public double getDefaultStandaloneBaseDamage() { return 5.06; }

    // Anciens jeux de valeurs par défaut : 6.0/50 % (4 seul) et 6.9/57.5 % (4.6 seul).
    @Override public List<Map<String, Double>> getLegacyDefaultValueSets() { return List.of(
            Map.of("base_damage", 6.0, "ratio_percent", 50.0, "standalone_base_damage", 4.0),
            Map.of("base_damage", 6.9, "ratio_percent", 57.5, "standalone_base_damage", 4.6)); }
    @Override public double getDefaultProjectileRange() { return 20.0; }

    @Override protected String milestone10() { return MILESTONE_TWIN_BLADE; }
    @Override protected String milestone20() { return MILESTONE_SLOW; }

    // ------------------------------------------------------------------
    //  CONFIG
    // ------------------------------------------------------------------

    @Override
    protected void addThiefDefaults(JsonObject entry) {
        // Default values written into the spell's config entry; the _comment_ keys are plain text
        // for whoever edits the file and are never read back here.
        entry.addProperty("slow_duration_ticks", 40);
        entry.addProperty("_comment_slow_amplifier",
                "Lenteur de Minecraft : 0 = I (15 %), 1 = II (30 %).");
        entry.addProperty("slow_amplifier", 1);
        entry.addProperty("_comment_twin_blade",
                "Palier 10 : une 2e dague part twin_delay_ticks apres la 1re, a twin_damage_percent % des degats.");
        entry.addProperty("twin_damage_percent", 60.0);
        entry.addProperty("twin_delay_ticks", 4);
    }

    /**
     * Floors at 0, so a negative value becomes 0, which turns the recall effect off through the
     * getSlowTicks() > 0 check in onRecallHit.
     */
    public int getSlowTicks() { return Math.max(0, cfgInt("slow_duration_ticks", 40)); }
    /**
     * Floors at 0; the tooltip shows (amplifier + 1) * 15, so the default 1 reads as 30.
     */
    public int getSlowAmplifier() { return Math.max(0, cfgInt("slow_amplifier", 1)); }
    /**
     * Only floored at 0, so values above 100 make the twin hit harder than the first dagger; the
     * default 60 becomes a hit factor of 0.6.
     */
    public double getTwinDamagePercent() { return Math.max(0.0, cfg("twin_damage_percent", 60.0)); }
    /**
     * Clamped to 1..20 ticks, so a config of 0 waits 1 tick and 30 waits 20.
     */
    public int getTwinDelayTicks() { return Math.max(1, Math.min(20, cfgInt("twin_delay_ticks", 4))); }

    // ------------------------------------------------------------------
    //  BULLE - MILESTONES
    // ------------------------------------------------------------------

    @Override
    public Component getMilestoneDescription(String effectId) {
        // The twin tooltip shows the clamped percent, so a negative config is displayed as 0.
        if (MILESTONE_TWIN_BLADE.equals(effectId)) {
            return Component.m_237110_(
                    "spell.aylelrpgspells.thread_blade.milestone.twin_blade", fmt(getTwinDamagePercent()));
        }
        // Example: amplifier 1 and 40 ticks give the arguments 30 and 2 (40 / 20.0 seconds).
        if (MILESTONE_SLOW.equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.thread_blade.milestone.slow",
                    (getSlowAmplifier() + 1) * 15, fmt(getSlowTicks() / 20.0));
        }
        return super.getMilestoneDescription(effectId);
    }

    // ------------------------------------------------------------------
    //  DESCRIPTION (%s = portée)
    // ------------------------------------------------------------------

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // The description's single argument is the range at the caster's current level.
        return new Object[]{ fmt(getProjectileRange(spellLevel)) };
    }

    // ------------------------------------------------------------------
    //  CAST
    // ------------------------------------------------------------------

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // One range value drives the lock search, the aim point and the dagger's own range, so all
        // three agree.
        double range = getProjectileRange(spellLevel);
        Vec3 start = SpellProjectileLauncher.rightHandPoint(player);
        // Calculé UNE fois au cast : cible perdue = le fil s'en va tout droit (pas de
        // recalcul de visée au moment du tir de la 2e dague).
        LivingEntity lock = SpellProjectileLauncher.findLockTarget(player, range);
        // The direction is the aim point minus the hand point, so the dagger heads for what the
        // player looks at, not along the look vector from the eyes.
        Vec3 dir = SpellProjectileLauncher.aimPoint(player, range).m_82546_(start);

        // The first dagger flies at full damage; no hit factor is set on it here.
        launchDagger(player, spellLevel, start, dir, lock, range);
        playThrowSound(player, 1.0f);

        // Palier 10 : une 2e dague tranchante formée après un délai, à dégâts réduits.
        if (hasMilestone(MILESTONE_TWIN_BLADE, spellLevel)) {
            // The aim point is fixed now, at cast time. The twin's start is taken again when it
            // fires, so its direction is this old aim point minus the hand's new position.
            final Vec3 aim = SpellProjectileLauncher.aimPoint(player, range);
            // The lambda captures player, lock and aim, and runs after the clamped delay through
            // ThiefSpellManager's scheduler.
            ThiefSpellManager.schedule(player, getTwinDelayTicks(), () -> {
                Vec3 from = SpellProjectileLauncher.rightHandPoint(player);
                // If the locked entity no longer satisfies m_6084_, the twin gets no target and
                // flies straight at the stored aim point.
                LivingEntity target = (lock != null && lock.m_6084_()) ? lock : null;
                ThiefDaggerEntity twin =
                        launchDagger(player, spellLevel, from, aim.m_82546_(from), target, range);
                // Percent becomes a factor: 60 gives 0.6 times the normal hit.
                twin.setHitFactor(getTwinDamagePercent() / 100.0);
                playThrowSound(player, 1.2f);
            });
        }

        // Runs right after scheduling, before the twin fires, so it does not wait for the delayed
        // task.
        ThiefSpellManager.endIfDone(player, ID);
    }

    // ------------------------------------------------------------------
    //  HOOKS
    // ------------------------------------------------------------------

    @Override
    public void onRecallHit(ServerPlayer owner, ThiefDaggerEntity dagger, LivingEntity host,
                            int spellLevel, int plantedTicks) {
        // Palier 20 : le fil ralentit sa cible à toucher (en plus des dégâts de rappel).
        super.onRecallHit(owner, dagger, host, spellLevel, plantedTicks);
        // super runs first so the recall damage lands before the effect; the effect needs the
        // milestone, a host that satisfies m_6084_ and a positive duration.
        if (hasMilestone(MILESTONE_SLOW, spellLevel)
                && host.m_6084_() && getSlowTicks() > 0) {
            // Duration and amplifier come from the clamped getters, and owner is passed as the
            // source of the effect.
            host.m_147207_(new MobEffectInstance(MobEffects.f_19597_,
                    getSlowTicks(), getSlowAmplifier(), false, true, true), owner);
        }
    }

}
