/*
 * Defines an instant thief spell whose numbers come from config keys, read through clamped
 * getters. Casting is refused until ThiefSpellManager reports at least two anchored entries for
 * the player. On completion, the manager's startWeb builds the web, and endIfDone runs if it
 * returns false. While hasWeb is true, pressing again calls snapWeb instead. onThreadCrossed and
 * onSnapHit are the per-target callbacks that apply damage through strike. Snap hits are scaled by
 * getSnapFactor and by a bonus the caller passes in, which tautBonusFactor derives from the web's
 * age in ticks.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.handler.ThiefSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.google.gson.JsonObject;

import java.util.Map;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Toile d'acier : fils tendus entre les dagues plantées ; traverser un fil
 *  entaille et ralentit, réappuyer fait claquer la toile. */
public class SteelWebSpellDefinition extends ThiefSpellDefinition
{
    /**
     * The only instance, since the constructor at the end is private.
     */
    public static final SteelWebSpellDefinition INSTANCE = new SteelWebSpellDefinition();
    public static final String ID = "steel_web";
    public static final String MILESTONE_THREAD_MARK = "thread_mark";
    public static final String MILESTONE_TAUT_WEB = "taut_web";

    @Override
    public String getId()
    {
        return ID;
    }

    @Override
    public Item getSpellItem()
    {
        return ModItems.STEEL_WEB_BOOK.get();
    }

    @Override
    protected int defaultCost()
    {
        return 40;
    }

    @Override
    protected int defaultCooldownTicks()
    {
        return 2400;
    }

    /** Instantané : pas de temps d'incantation. */
    @Override
    public int getCastDurationTicks()
    {
        return 0;
    }

    @Override
    public double getDefaultBaseDamage()
    {
        return 5.5;
    }

    @Override
    public double getDefaultRatioPercent()
    {
        return 55.0;
    }

    @Override
    public double getDefaultStandaloneBaseDamage()
    {
        return 4.4;
    }

    @Override
    public Map<String, Double> getLegacyDefaultValues()
    {
        // Holds the same three keys as the current defaults, but with 5.0, 50.0 and 4.0 instead of
        // 5.5, 55.0 and 4.4.
        return Map.of("base_damage", 5.0, "ratio_percent", 50.0, "standalone_base_damage", 4.0);
    }

    @Override
    public JsonObject getDefaultMilestones()
    {
        JsonObject milestones = new JsonObject();
        // Keys are spell levels written as strings: thread_mark unlocks at 10 and taut_web at 20.
        milestones.addProperty("10", MILESTONE_THREAD_MARK);
        milestones.addProperty("20", MILESTONE_TAUT_WEB);
        return milestones;
    }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry)
    {
        entry.addProperty("web_duration_ticks", 120);
        entry.addProperty("max_thread_length_blocks", 20.0);
        entry.addProperty("links_per_dagger", 3);
        // Keys starting with _comment_ are text notes stored in the config, and no getter here
        // reads them.
        entry.addProperty("_comment_snap", "Claquement : snap_damage_factor x (base + ratio) par fil a moins de snap_reach_blocks, snap_max_threads fils au plus par ennemi.");
        entry.addProperty("snap_damage_factor", 1.6);
        entry.addProperty("snap_reach_blocks", 1.5);
        entry.addProperty("snap_max_threads", 3);
        entry.addProperty("cross_slow_ticks", 30);
        entry.addProperty("_comment_cross_slow_amplifier", "Lenteur de Minecraft : 0 = I (15 %), 1 = II (30 %).");
        entry.addProperty("cross_slow_amplifier", 1);
        entry.addProperty("taut_bonus_percent_per_second", 1.0);
        entry.addProperty("taut_bonus_max_percent", 6.0);
    }

    /**
     * The web lasts at least 20 ticks. Thread length is held between 2 and 32 blocks, so a
     * configured 50 becomes 32. Links per dagger are held between 1 and 3.
     */
    public int getWebDurationTicks() { return Math.max(20, cfgInt("web_duration_ticks", 120)); }
    public double getMaxThreadLength() { return Math.max(2.0, Math.min(32.0, cfg("max_thread_length_blocks", 20.0))); }
    public int getLinksPerDagger() { return Math.max(1, Math.min(3, cfgInt("links_per_dagger", 3))); }
    /**
     * The snap factor is only floored at 0, so a factor of 0 zeroes every snap hit. Reach is held
     * between 0.2 and 4.0 blocks.
     */
    public double getSnapFactor() { return Math.max(0.0, cfg("snap_damage_factor", 1.6)); }
    public double getSnapReach() { return Math.max(0.2, Math.min(4.0, cfg("snap_reach_blocks", 1.5))); }
    /**
     * These three are only floored and have no upper bound from config.
     */
    public int getSnapMaxThreads() { return Math.max(1, cfgInt("snap_max_threads", 3)); }
    public int getCrossSlowTicks() { return Math.max(0, cfgInt("cross_slow_ticks", 30)); }
    public int getCrossSlowAmplifier() { return Math.max(0, cfgInt("cross_slow_amplifier", 1)); }

    /** Bonus de toile tendue (palier taut_web) : un pourcentage par seconde
     *  d'existence de la toile, plafonné, rendu sous forme de multiplicateur. */
    public double tautBonusFactor(int spellLevel, long webTicks)
    {
        // Below the taut_web level, the multiplier is a neutral 1.0.
        if (!hasMilestone(MILESTONE_TAUT_WEB, spellLevel))
        {
            return 1.0;
        }
        // Ticks are turned into seconds by dividing by 20, and a negative age counts as 0. With
        // the defaults, 90 ticks gives 4.5 % and a factor of 1.045, while 200 ticks gives 10 %,
        // which is capped at 6 % for a factor of 1.06.
        double percent = Math.max(0.0, cfg("taut_bonus_percent_per_second", 1.0))
                * Math.max(0L, webTicks) / 20.0;
        return 1.0 + Math.min(percent, Math.max(0.0, cfg("taut_bonus_max_percent", 6.0))) / 100.0;
    }

    @Override
    public boolean isSustainedEffectActive(ServerPlayer player)
    {
        // Whether the web is active is stored only in ThiefSpellManager, keyed by the player's
        // m_20148_ value.
        return ThiefSpellManager.hasWeb(player.m_20148_());
    }

    /** Réappuyer pendant que la toile est active la fait claquer. */
    @Override
    public void onPressWhileEffectActive(ServerPlayer player, int spellLevel)
    {
        ThiefSpellManager.snapWeb(player);
    }

    /** Il faut au moins deux dagues plantées pour tendre la toile. */
    @Override
    public Component getCastBlockedMessage(ServerPlayer player, int spellLevel)
    {
        // A null result means the cast is allowed, and any non-null message blocks it.
        return ThiefSpellManager.anchored(player.m_20148_()).size() < 2
                ? Component.m_237115_("message.aylelrpgspells.steel_web.no_daggers")
                : null;
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel)
    {
        // A false result from startWeb skips the web entirely and hands the spell ID to endIfDone.
        if (!ThiefSpellManager.startWeb(player, this, spellLevel))
        {
            ThiefSpellManager.endIfDone(player, ID);
        }
    }

    /**
     * THREAD_DUST marks snap hits, and the smaller VIOLET_DUST marks thread crossings.
     */
    private static final DustParticleOptions THREAD_DUST =
            new DustParticleOptions(new Vector3f(0.42F, 0.86F, 1.0F), 1.0F);
    private static final DustParticleOptions VIOLET_DUST =
            new DustParticleOptions(new Vector3f(0.72F, 0.45F, 1.0F), 0.8F);

    /** Fil traversé : frappe la cible ; au palier thread_mark, la marque comme
     *  une dague plantée ; puis la ralentit si elle survit. */
    public void onThreadCrossed(ServerPlayer player, LivingEntity target, int spellLevel, Vec3 point)
    {
        // Particles and sound play only when the level is a ServerLevel, but the damage below runs
        // either way.
        if (player.m_9236_() instanceof ServerLevel level)
        {
            level.m_8767_(ParticleTypes.f_175830_, point.f_82479_, point.f_82480_, point.f_82481_,
                    8, 0.15, 0.15, 0.15, 0.25);
            level.m_8767_(VIOLET_DUST, point.f_82479_, point.f_82480_, point.f_82481_, 4, 0.2, 0.2, 0.2, 0.0);
            level.m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_, SoundEvents.f_12524_,
                    SoundSource.PLAYERS, 0.9F, 1.6F);
        }
        // A crossing hits at a multiplier of 1.0. When strike returns false, the target is neither
        // marked nor slowed.
        if (!strike(player, target, null, spellLevel, 1.0))
        {
            return;
        }
        if (hasMilestone(MILESTONE_THREAD_MARK, spellLevel))
        {
            // With thread_mark, the damage just dealt is passed to onDaggerPlanted, so the crossed
            // target is handled as if a dagger had been planted in it.
            onDaggerPlanted(player, target, lastStrikeDamage(spellLevel));
        }
        // Slowness is skipped when m_6084_ is false or cross_slow_ticks is 0. The player is passed
        // as the source of the effect.
        if (target.m_6084_() && getCrossSlowTicks() > 0)
        {
            target.m_147207_(new MobEffectInstance(MobEffects.f_19597_,
                    getCrossSlowTicks(), getCrossSlowAmplifier(), false, true, true), player);
        }
    }

    /** Claquement : frappe la cible, dégâts multipliés par le facteur de
     *  claquement et le bonus de toile tendue. */
    public void onSnapHit(ServerPlayer player, LivingEntity target, int spellLevel, double tautBonus)
    {
        if (player.m_9236_() instanceof ServerLevel level)
        {
            Vec3 c = target.m_20191_().m_82399_();
            level.m_8767_(THREAD_DUST, c.f_82479_, c.f_82480_, c.f_82481_, 6, 0.3, 0.3, 0.3, 0.0);
        }
        // Damage multiplier = snap factor × taut bonus, so the defaults at full tension give 1.6 ×
        // 1.06 = 1.696. The result of strike is not used here.
        strike(player, target, null, spellLevel, getSnapFactor() * tautBonus);
    }

    @Override
    public Component getMilestoneDescription(String effectId)
    {
        if (MILESTONE_THREAD_MARK.equals(effectId))
        {
            return Component.m_237115_("spell.aylelrpgspells.steel_web.milestone.thread_mark");
        }
        if (MILESTONE_TAUT_WEB.equals(effectId))
        {
            // Applies the same zero-floored config values that tautBonusFactor uses, so the text
            // matches the real rate and cap.
            return Component.m_237110_("spell.aylelrpgspells.steel_web.milestone.taut_web",
                    fmt(Math.max(0.0, cfg("taut_bonus_percent_per_second", 1.0))),
                    fmt(Math.max(0.0, cfg("taut_bonus_max_percent", 6.0))));
        }
        // Milestone ids not handled here fall through to the parent class.
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel)
    {
        // Durations are converted from ticks to seconds, so 120 becomes 6. The slow is shown as
        // (amplifier + 1) × 15 %, so the default amplifier of 1 shows 30 %, as the config note
        // states.
        return new Object[]{
                fmt(getWebDurationTicks() / 20.0),
                getLinksPerDagger(),
                fmt(getMaxThreadLength()),
                fmt((getCrossSlowAmplifier() + 1) * 15),
                fmt(getCrossSlowTicks() / 20.0),
                getSnapMaxThreads()
        };
    }

    /**
     * Private so that INSTANCE stays the only instance.
     */
    private SteelWebSpellDefinition()
    {
    }
}
