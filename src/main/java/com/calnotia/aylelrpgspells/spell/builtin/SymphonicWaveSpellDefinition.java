/*
 * Defines a bard spell with a 20-tick cast. onCastStart plays the cast sound. onCastComplete
 * shields the caster, then passes length, width, speed, wave count, interval and charm duration to
 * BardSpellManager.startSymphonicWave. playWaveSound is public and takes a wave index, giving each
 * pulse a rising pitch. The default milestones add waves at 10 and a charm at 20, while
 * getCharmTicks still ranks long_charm above charm.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.handler.BardSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/** Onde symphonique : vagues successives qui avancent devant le barde, qui
 *  reçoit un bouclier à la fin de l'incantation. Paliers : vagues
 *  supplémentaires, puis charme. */
public class SymphonicWaveSpellDefinition extends BardSpellDefinition
{
    /**
     * The only instance, since the constructor is private.
     */
    public static final SymphonicWaveSpellDefinition INSTANCE = new SymphonicWaveSpellDefinition();
    public static final String ID = "symphonic_wave";
    public static final String MILESTONE_MORE_WAVES = "more_waves";
    public static final String MILESTONE_CHARM = "charm";
    public static final String MILESTONE_LONG_CHARM = "long_charm";

    @Override
    public String getId()
    {
        return ID;
    }

    @Override
    public Item getSpellItem()
    {
        return ModItems.SYMPHONIC_WAVE_BOOK.get();
    }

    @Override
    protected int defaultCost()
    {
        return 60;
    }

    @Override
    protected int defaultCooldownTicks()
    {
        return 900;
    }

    @Override
    public int getCastDurationTicks()
    {
        return 20;
    }

    @Override
    public String getDefaultCastAnimation()
    {
        return "cast_bard_viele";
    }

    /** L'objet tenu reste visible le temps du nombre maximal de vagues. */
    @Override
    public int getCastHeldObjectLingerTicks()
    {
        // Counts every configured extra wave whether or not the milestone is held, so it covers
        // the largest possible count. With defaults this is min(8, 4 + 2) = 6 waves, giving (6 −
        // 1) × 8 + 8 = 48 ticks.
        return (Math.min(8, getWaves() + getMoreWaves()) - 1) * getWaveIntervalTicks() + 8;
    }

    @Override
    public double getDefaultBaseDamage()
    {
        return 5.75;
    }

    @Override
    public double getDefaultRatioPercent()
    {
        return 46.0;
    }

    @Override
    public double getDefaultBaseDamagePerLevel()
    {
        return 0.1;
    }

    @Override
    public double getDefaultRatioPercentPerLevel()
    {
        return 0.1;
    }

    @Override
    public double getDefaultStandaloneBaseDamage()
    {
        return 3.45;
    }

    @Override
    public Map<String, Double> getLegacyDefaultValues()
    {
        // Besides the three damage keys, this also carries charm_duration_ticks at 20, against 30
        // in the current defaults.
        return Map.of("base_damage", 5.0, "ratio_percent", 40.0, "standalone_base_damage", 3.0,
                "charm_duration_ticks", 20.0);
    }

    @Override
    public JsonObject getLegacyDefaultMilestones()
    {
        // This set maps charm to 10 and long_charm to 20. The current defaults never assign
        // long_charm at all.
        JsonObject old = new JsonObject();
        old.addProperty("10", MILESTONE_CHARM);
        old.addProperty("20", MILESTONE_LONG_CHARM);
        return old;
    }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry)
    {
        entry.addProperty("length_blocks", 12.0);
        entry.addProperty("width_blocks", 4.0);
        entry.addProperty("wave_speed_blocks_per_tick", 1.0);
        entry.addProperty("_comment_waves", "Nombre de vagues et ticks entre deux vagues. Les dégâts du sort sont ceux d'UNE vague.");
        entry.addProperty("waves", 4);
        entry.addProperty("wave_interval_ticks", 8);
        // Writes shield defaults under the "shield" prefix: 15 base, 20 percent and 100 ticks.
        // getShieldDurationTicks reads "shield_duration_ticks" with the same 100 fallback.
        addShieldDefaults(entry, "shield", 15.0, 20.0, 100);
        entry.addProperty("more_waves", 2);
        entry.addProperty("charm_duration_ticks", 30);
        entry.addProperty("long_charm_duration_ticks", 40);
    }

    public double getLength() { return Math.max(1.0, Math.min(48.0, cfg("length_blocks", 12.0))); }
    public double getWidth() { return Math.max(1.0, Math.min(16.0, cfg("width_blocks", 4.0))); }
    /**
     * Speed is only floored at 0.2. The waves are held between 1 and 8, the interval between 1 and
     * 40 ticks, and the extra waves between 0 and 4.
     */
    public double getSpeed() { return Math.max(0.2, cfg("wave_speed_blocks_per_tick", 1.0)); }
    public int getWaves() { return Math.max(1, Math.min(8, cfgInt("waves", 4))); }
    public int getWaveIntervalTicks() { return Math.max(1, Math.min(40, cfgInt("wave_interval_ticks", 8))); }
    public int getMoreWaves() { return Math.max(0, Math.min(4, cfgInt("more_waves", 2))); }

    /** Vagues RÉELLEMENT tirées : le palier more_waves en ajoute, plafonné à 8. */
    public int getWaves(int spellLevel)
    {
        // With the milestone, the defaults give 4 + 2 = 6 waves. A configured 8 plus 4 would be
        // 12, which is capped at 8. Without the milestone, the base count is used as is.
        return Math.min(8, getWaves() + (hasMilestone(MILESTONE_MORE_WAVES, spellLevel) ? getMoreWaves() : 0));
    }

    /** Hauteurs montantes, une par vague, reprises en boucle. */
    private static final float[] WAVE_NOTE = {
            1.0F, 1.12F, 1.335F, 1.5F, 1.68F, 2.0F};

    public void playWaveSound(ServerPlayer player, int index)
    {
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                ModSounds.SYMPHONIC_WAVE_PULSE.get(), SoundSource.PLAYERS, 1.0F,
                WAVE_NOTE[index % WAVE_NOTE.length]);
    }

    /** Durée du charme appliqué par les vagues : charme long prioritaire,
     *  sinon charme, sinon aucun. */
    public int getCharmTicks(int spellLevel)
    {
        // long_charm is checked first so it overrides charm when both are held. Having neither
        // gives 0 ticks.
        if (hasMilestone(MILESTONE_LONG_CHARM, spellLevel))
        {
            return Math.max(0, cfgInt("long_charm_duration_ticks", 40));
        }
        return hasMilestone(MILESTONE_CHARM, spellLevel) ? Math.max(0, cfgInt("charm_duration_ticks", 30)) : 0;
    }

    public int getShieldDurationTicks() { return Math.max(1, cfgInt("shield_duration_ticks", 100)); }

    public double getShield(Player bard, int spellLevel)
    {
        // Uses the same prefix and fallback values (15 and 20) that addShieldDefaults writes.
        return shieldAmount(bard, spellLevel, "shield", 15.0, 20.0);
    }

    public void shield(ServerPlayer bard, LivingEntity target, int spellLevel)
    {
        giveShield(bard, target, getShield(bard, spellLevel), getShieldDurationTicks(), false, 0, 0);
    }

    @Override
    public JsonObject getDefaultMilestones()
    {
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", MILESTONE_MORE_WAVES);
        milestones.addProperty("20", MILESTONE_CHARM);
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId)
    {
        if (MILESTONE_MORE_WAVES.equals(effectId))
        {
            return Component.m_237110_("spell.aylelrpgspells.symphonic_wave.milestone.more_waves",
                    getMoreWaves());
        }
        if (MILESTONE_CHARM.equals(effectId))
        {
            return Component.m_237110_("spell.aylelrpgspells.symphonic_wave.milestone.charm",
                    fmt(Math.max(0, cfgInt("charm_duration_ticks", 30)) / 20.0));
        }
        if (MILESTONE_LONG_CHARM.equals(effectId))
        {
            return Component.m_237110_("spell.aylelrpgspells.symphonic_wave.milestone.long_charm",
                    fmt(Math.max(0, cfgInt("long_charm_duration_ticks", 40)) / 20.0));
        }
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel)
    {
        // Recomputes the shield numbers for display only. The base is shield_base +
        // steps(spellLevel) × shield_base_per_level, floored at 0, and the percent is built the
        // same way.
        double base = Math.max(0.0, cfg("shield_base", 15.0) + steps(spellLevel) * cfg("shield_base_per_level", 0.1));
        double pct = Math.max(0.0, cfg("shield_max_mana_percent", 20.0)
                + steps(spellLevel) * cfg("shield_max_mana_percent_per_level", 0.1));
        return List.of(
                Component.m_237110_("spell.aylelrpgspells.symphonic_wave.grimoire.line",
                        getWaves(spellLevel), fmt(getLength()), fmt(getWidth())),
                Component.m_237110_("spell.aylelrpgspells.symphonic_wave.grimoire.shield",
                        fmt(base), fmt(pct), fmt(getShieldDurationTicks() / 20.0)));
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel)
    {
        // The order here is waves, width, length, while the grimoire line uses waves, length,
        // width. Translation keys must match each order.
        return new Object[]{getWaves(spellLevel), fmt(getWidth()), fmt(getLength())};
    }

    @Override
    public void onCastStart(ServerPlayer player, int spellLevel)
    {
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                ModSounds.SYMPHONIC_WAVE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel)
    {
        // The caster is shielded before the waves start, and it is both giver and target.
        shield(player, player, spellLevel);
        BardSpellManager.startSymphonicWave(player, this, spellLevel, getLength(), getWidth(),
                getSpeed(), getWaves(spellLevel), getWaveIntervalTicks(), getCharmTicks(spellLevel));
    }

    /**
     * Private so that INSTANCE stays the only instance.
     */
    private SymphonicWaveSpellDefinition()
    {
    }
}
