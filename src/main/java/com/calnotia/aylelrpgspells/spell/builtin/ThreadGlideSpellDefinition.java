/*
 * Defines the thread_glide (mana rift) spell, which casts instantly and throws a runic dagger
 * along the player's look vector, then registers it as a rift with ThiefSpellManager. While that
 * manager reports daggers for this player and ID, the spell counts as sustained, and a further
 * press starts the bond chain instead of a new cast. The pierce and bond hooks both call strike
 * with a damage factor and add a seal through onDaggerPlanted only when the strike succeeds.
 * cooldownTicksFor turns the number of seals into a shortened cooldown, capped by config.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.entity.ManaRiftDaggerEntity;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.ThiefSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

/**
 * FAILLE DE MANA (cast instantané ; cast_thief_throw, aucune cible requise).
 * <ul>
 *   <li><b>Lancer</b> : une dague runique part dans l'axe du regard. Elle TRAVERSE les
 *       ennemis (pierce_damage_percent % des dégâts, un sceau chacun, max_seals au plus),
 *       puis se plante ou flotte.</li>
 *   <li><b>Tant que la faille vit</b> (seals_duration_ticks) : rappuyer lance une chaîne de
 *       bonds vers les sceaux, un bond tous les bond_interval_ticks, chacun à 100 %.</li>
 *   <li>Recharge : cooldown_ticks moins cooldown_reduction_per_seal_ticks par sceau
 *       (max_cooldown_reduction_ticks au plus).</li>
 * </ul>
 * <b>Palier 10 – Esquive dimensionnelle</b> : dodge_bonus_percent % d'esquive pendant
 * dodge_duration_ticks.
 * <b>Palier 20 – Recharge du rift</b> : fenêtre de kill_reset_window_ticks pour la
 * réinitialisation sur un kill.
 */
public class ThreadGlideSpellDefinition extends ThiefSpellDefinition {

    /**
     * Shared singleton; the private constructor makes this the only instance.
     */
    public static final ThreadGlideSpellDefinition INSTANCE = new ThreadGlideSpellDefinition();
    public static final String ID = "thread_glide";
    public static final String MILESTONE_RIFT_DODGE = "rift_dodge";
    public static final String MILESTONE_RIFT_RESET = "rift_reset";

    /**
     * Gesture name broadcast by hand in onCastComplete, since this spell has a cast duration of 0.
     */
    public static final String THROW_GESTURE = "cast_thief_throw";
    public static final String DODGE_SOURCE = "aylelrpgspells:mana_rift_dodge";

    private ThreadGlideSpellDefinition() {}

    @Override public String getId() { return ID; }

    @Override public Item getSpellItem() { return ModItems.THREAD_GLIDE_BOOK.get(); }

    @Override protected int defaultCost() { return 25; }
    @Override protected int defaultCooldownTicks() { return 160; }
    /**
     * Zero cast ticks: onCastComplete runs as soon as the spell is pressed.
     */
    @Override public int getCastDurationTicks() { return 0; }

    @Override public double getDefaultBaseDamage() { return 6.6; }
    @Override public double getDefaultRatioPercent() { return 55.0; }
    @Override public double getDefaultStandaloneBaseDamage() { return 5.0; }
    @Override public double getDefaultProjectileRange() { return 24.0; }

    // Anciens jeux de valeurs et milestones par défaut.
    @Override public List<Map<String, Double>> getLegacyDefaultValueSets() { return List.of(
            Map.of("base_damage", 4.6, "ratio_percent", 40.25, "standalone_base_damage", 3.45,
                    "mana_cost", 20.0, "cooldown_ticks", 280.0),
            Map.of("base_damage", 4.0, "ratio_percent", 40.0, "standalone_base_damage", 3.2),
            Map.of("base_damage", 4.4, "ratio_percent", 44.0, "standalone_base_damage", 3.52,
                    "mana_cost", 8.0, "cooldown_ticks", 120.0)); }
    /**
     * Milestone ids that earlier defaults used at levels 10 and 20, kept so old configs can be
     * recognised.
     */
    @Override public JsonObject getLegacyDefaultMilestones() {
        JsonObject old = new JsonObject(); old.addProperty("10", "extra_charge"); old.addProperty("20", "kill_refund"); return old;
    }

    @Override protected String milestone10() { return MILESTONE_RIFT_DODGE; }
    @Override protected String milestone20() { return MILESTONE_RIFT_RESET; }

    // ------------------------------------------------------------------
    //  CONFIG
    // ------------------------------------------------------------------

    @Override
    protected void addThiefDefaults(JsonObject entry) {
        // Text-only key for people editing the config; no getter reads it.
        entry.addProperty("_comment_rift", "Faille de mana : la dague runique traverse les ennemis (pierce_damage_percent % d'un bond, un sceau chacun, max_seals au plus), puis plante ou flotte ; seals_duration_ticks pour rappuyer. Un bond tous les bond_interval_ticks. Recharge : cooldown_ticks moins cooldown_reduction_per_seal_ticks par sceau (max_cooldown_reduction_ticks au plus).");

        entry.addProperty("rune_dagger_speed_blocks_per_tick", 1.8);
        entry.addProperty("pierce_damage_percent", 15.0);
        entry.addProperty("max_seals", 5);
        entry.addProperty("seals_duration_ticks", 300);
        entry.addProperty("bond_interval_ticks", 3);
        entry.addProperty("cooldown_reduction_per_seal_ticks", 10);
        entry.addProperty("max_cooldown_reduction_ticks", 50);

        entry.addProperty("dodge_bonus_percent", 25.0);
        entry.addProperty("dodge_duration_ticks", 80);
        entry.addProperty("kill_reset_window_ticks", 40);
    }

    /**
     * Floored at 0.4 blocks per tick, so a slower config value cannot stall the dagger.
     */
    public double getRuneDaggerSpeed() { return Math.max(0.4, cfg("rune_dagger_speed_blocks_per_tick", 1.8)); }
    /**
     * Percent becomes a factor: 15 gives 0.15, and a negative value gives 0.
     */
    public double getPierceFactor() { return Math.max(0.0, cfg("pierce_damage_percent", 15.0)) / 100.0; }
    /**
     * Floored at 0; the spellLevel argument does not change the result.
     */
    public int getMaxSeals(int spellLevel) { return Math.max(0, cfgInt("max_seals", 5)); }
    /**
     * Floored at 20 ticks, so the rift always lasts at least one second.
     */
    public int getSealsDurationTicks() { return Math.max(20, cfgInt("seals_duration_ticks", 300)); }
    /**
     * Floored at 1, so bonds are at least one tick apart.
     */
    public int getBondIntervalTicks() { return Math.max(1, cfgInt("bond_interval_ticks", 3)); }
    public double getDodgeBonusPercent() { return Math.max(0.0, cfg("dodge_bonus_percent", 25.0)); }
    /**
     * Both milestone timings are floored at 1 tick.
     */
    public int getDodgeDurationTicks() { return Math.max(1, cfgInt("dodge_duration_ticks", 80)); }
    public int getKillResetWindowTicks() { return Math.max(1, cfgInt("kill_reset_window_ticks", 40)); }

    /**
     * The cut is seals × per-seal reduction, capped at the maximum, with negative inputs clamped
     * to 0. With a base of 160: 3 seals give min(50, 30) = 30 and 130 ticks; 7 seals give min(50,
     * 70) = 50 and 110 ticks. The result never drops below 0.
     */
    public int cooldownTicksFor(int seals) {
        int cut = Math.min(Math.max(0, cfgInt("max_cooldown_reduction_ticks", 50)),
                Math.max(0, seals) * Math.max(0, cfgInt("cooldown_reduction_per_seal_ticks", 10)));
        return Math.max(0, getCooldownTicks() - cut);
    }

    /**
     * Public wrappers so code outside this class can test the milestones without knowing their
     * ids.
     */
    public boolean hasDodgeMilestone(int spellLevel) { return hasMilestone(MILESTONE_RIFT_DODGE, spellLevel); }
    public boolean hasResetMilestone(int spellLevel) { return hasMilestone(MILESTONE_RIFT_RESET, spellLevel); }

    // ------------------------------------------------------------------
    //  BULLE - MILESTONES
    // ------------------------------------------------------------------

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_RIFT_DODGE.equals(effectId)) {
            // Example: 80 ticks is shown as 4 seconds.
            return Component.m_237110_(
                    "spell.aylelrpgspells.thread_glide.milestone.rift_dodge",
                    fmt(getDodgeBonusPercent()), fmt(getDodgeDurationTicks() / 20.0));
        }
        if (MILESTONE_RIFT_RESET.equals(effectId)) {
            // Example: the default window of 40 ticks is shown as 2 seconds.
            return Component.m_237110_(
                    "spell.aylelrpgspells.thread_glide.milestone.rift_reset",
                    fmt(getKillResetWindowTicks() / 20.0));
        }
        return super.getMilestoneDescription(effectId);
    }

    // ------------------------------------------------------------------
    //  DESCRIPTION
    // ------------------------------------------------------------------

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // The order must match %1$s..%6$s in the translated text. The per-seal reduction is read
        // straight from config with a floor of 0, so the default 10 ticks shows as 0.5 s.
        return new Object[]{
                fmt(getProjectileRange(spellLevel)),                  // %1$s : portée du lancement
                fmt(getPierceFactor() * 100.0),                       // %2$s : dégâts traversants
                getMaxSeals(spellLevel),                              // %3$s : sceaux max
                fmt(getSealsDurationTicks() / 20.0),                  // %4$s : durée des sceaux (s)
                fmt(getCooldownTicks() / 20.0),                       // %5$s : recharge de base (s)
                fmt(Math.max(0, cfgInt("cooldown_reduction_per_seal_ticks", 10)) / 20.0), // %6$s : réduction par sceau (s)
        };
    }

    // ------------------------------------------------------------------
    //  CAST
    // ------------------------------------------------------------------

    /** Faille active tant que le joueur a des dagues de ce sort en jeu. */
    @Override
    public boolean isSustainedEffectActive(ServerPlayer player) {
        // Active state depends only on whether daggers are tracked under player.m_20148_() and
        // this ID, so it ends when those daggers are gone.
        return ThiefSpellManager.hasDaggers(player.m_20148_(), ID);
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // Sent explicitly because the zero-length cast has no cast phase that would show it.
        SpellCastManager.broadcastGesture(player, THROW_GESTURE);

        // Launched from the right hand but aimed along player.m_20154_(), with the seal lifetime
        // passed as the dagger's duration.
        Vec3 start = SpellProjectileLauncher.rightHandPoint(player);
        // Dague runique lancée dans l'axe du regard.
        ManaRiftDaggerEntity dagger = ManaRiftDaggerEntity.launch(
                player, spellLevel, start, player.m_20154_(),
                getProjectileRange(spellLevel), getSealsDurationTicks());
        // Must follow launch because the rift is registered with the dagger entity just created.
        ThiefSpellManager.startRift(player, dagger);

        // Pitch 0.8, lower than Thread Blade's 1.0 throw.
        playThrowSound(player, 0.8f);
        // Son d'ouverture de la faille.
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                SoundEvents.f_276532_, SoundSource.PLAYERS, 0.6f, 1.6f);
    }

    /** Rappuyer tant que la faille vit → lance la chaîne de bonds. */
    @Override
    public void onPressWhileEffectActive(ServerPlayer player, int spellLevel) {
        // Reached only while isSustainedEffectActive is true; ThiefSpellManager drives the chain
        // from there.
        ThiefSpellManager.startRiftChain(player);
    }

    // ------------------------------------------------------------------
    //  HOOKS
    // ------------------------------------------------------------------

    /** Chaque ennemi traversé par la dague runique : frappe réduite, puis sceau. */
    public void onRunePierce(ServerPlayer owner, LivingEntity target,
                             ManaRiftDaggerEntity dagger, int spellLevel) {
        // A reduced-factor strike; lastStrikeDamage is read right after it, so the seal records
        // this strike's damage, and a failed strike adds no seal.
        if (strike(owner, target, null, spellLevel, getPierceFactor())) {
            onDaggerPlanted(owner, target, lastStrikeDamage(spellLevel));
        }
    }

    /** Frappe de bond à pleins dégâts. */
    public boolean bondStrike(ServerPlayer owner, LivingEntity target, int spellLevel) {
        // Full factor 1.0. It returns false and skips the seal when the strike fails, so the
        // caller can tell whether the bond landed.
        if (!strike(owner, target, null, spellLevel, 1.0)) return false;
        onDaggerPlanted(owner, target, lastStrikeDamage(spellLevel));
        return true;
    }

    /** Son de pose de la dague runique. */
    public void playStickSound(ManaRiftDaggerEntity dagger) {
        // Played at the dagger's own position, not the owner's.
        dagger.m_9236_().m_6263_(null, dagger.m_20185_(), dagger.m_20186_(), dagger.m_20189_(),
                ModSounds.THIEF_DAGGER_HIT.get(),
                SoundSource.PLAYERS, 0.8f, 1.3f);
    }

}
