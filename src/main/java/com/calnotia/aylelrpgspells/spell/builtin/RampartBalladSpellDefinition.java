/*
 * Defines the Bard's Rampart Ballad. onCastStart plays the ballad sound at the player. After the
 * 30-tick cast, onCastComplete passes the player, this definition, the level and the clamped
 * radius to BardSpellManager.castRampartBallad. shield(bard, target, level) gives one target its
 * shield: it combines the mana-based amount, the milestone-dependent duration and the optional
 * slow into a single giveShield call. getExtraGrimoireStatLines recomputes the base and the
 * percent from the "shield" config keys, so both parts can be shown on their own.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.handler.BardSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/**
 * Barde — Ballade du Rempart. À la fin de l'incantation, accorde un BOUCLIER TEMPORAIRE
 * aux cibles dans {@code radius_blocks}. Le bouclier dépend de la mana max du Barde.
 *
 * Milestones :
 *   10  longer — bouclier plus durable.
 *   20  burst_slow — ajoute une Lenteur au bouclier
 *       ({@code burst_slow_amplifier} / {@code burst_slow_duration_ticks}).
 */
public class RampartBalladSpellDefinition extends BardSpellDefinition {

    /**
     * Single shared instance, passed to BardSpellManager as this on cast completion.
     */
    public static final RampartBalladSpellDefinition INSTANCE = new RampartBalladSpellDefinition();

    public static final String ID = "rampart_ballad";
    public static final String MILESTONE_LONGER = "longer";
    public static final String MILESTONE_BURST_SLOW = "burst_slow";

    /**
     * Used both as the written config default and as the read fallback, so the two cannot drift
     * apart.
     */
    private static final double DEFAULT_RADIUS = 20.0;

    private RampartBalladSpellDefinition() {}

    @Override public String getId() { return ID; }
    @Override public Item getSpellItem() { return ModItems.RAMPART_BALLAD_BOOK.get(); }
    @Override protected int defaultCost() { return 40; }
    @Override protected int defaultCooldownTicks() { return 600; }
    @Override public int getCastDurationTicks() { return 30; }
    @Override public String getDefaultCastAnimation() { return "cast_bard_lyre"; }
    // L'objet tenu reste quelques ticks après la fin du cast.
    @Override public int getCastHeldObjectLingerTicks() { return 8; }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("radius_blocks", DEFAULT_RADIUS);
        // Base 20, 25 % of max mana, 120 ticks; the same numbers are repeated as fallbacks in
        // getShield and getShieldDurationTicks.
        addShieldDefaults(entry, "shield", 20.0, 25.0, 120);
        entry.addProperty("longer_shield_duration_ticks", 160);
        entry.addProperty("burst_slow_duration_ticks", 40);
        entry.addProperty("burst_slow_amplifier", 1);
    }

    /**
     * The radius is clamped to 1–64 blocks.
     */
    public double getRadius() { return Math.max(1, Math.min(64, cfg("radius_blocks", DEFAULT_RADIUS))); }
    public int getShieldDurationTicks(int spellLevel) {
        // Without the milestone the shield lasts 120 ticks (6 s); with longer, unlocked at level
        // 10 by default, it lasts 160 ticks (8 s). Both have a floor of 1 tick.
        return hasMilestone(MILESTONE_LONGER, spellLevel)
                ? Math.max(1, cfgInt("longer_shield_duration_ticks", 160))
                : Math.max(1, cfgInt("shield_duration_ticks", 120));
    }
    /** Bouclier octroyé = base + % de la mana max du Barde, croissant avec le niveau. */
    public double getShield(Player bard, int spellLevel) {
        return shieldAmount(bard, spellLevel, "shield", 20.0, 25.0);
    }
    public int getBurstSlowTicks(int spellLevel) {
        // Returns 0 until burst_slow is unlocked (level 20 by default), and that 0 is passed to
        // giveShield as the slow duration.
        return hasMilestone(MILESTONE_BURST_SLOW, spellLevel)
                ? Math.max(0, cfgInt("burst_slow_duration_ticks", 40)) : 0;
    }
    /**
     * Default amplifier 1; the milestone text displays it plus one, so it shows as level II.
     */
    public int getBurstSlowAmplifier() { return Math.max(0, cfgInt("burst_slow_amplifier", 1)); }

    /** Octroie le bouclier, avec la Lenteur si le palier 20 (burst_slow) est acquis. */
    public void shield(ServerPlayer bard, LivingEntity target, int spellLevel) {
        // Computes the amount, duration and slow at call time, so config changes take effect on
        // the next shield.
        giveShield(bard, target, getShield(bard, spellLevel), getShieldDurationTicks(spellLevel),
                false, getBurstSlowTicks(spellLevel), getBurstSlowAmplifier());
    }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject m = new JsonObject();
        m.addProperty("10", MILESTONE_LONGER);
        m.addProperty("20", MILESTONE_BURST_SLOW);
        return m;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_LONGER.equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.rampart_ballad.milestone.longer",
                    fmt(Math.max(1, cfgInt("longer_shield_duration_ticks", 160)) / 20.0));
        }
        if (MILESTONE_BURST_SLOW.equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.rampart_ballad.milestone.burst_slow",
                    toRoman(getBurstSlowAmplifier() + 1),
                    fmt(Math.max(0, cfgInt("burst_slow_duration_ticks", 40)) / 20.0));
        }
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // Computes the level-scaled base and max-mana percent from the same keys as the shield
        // amount; each is clamped at 0. They are shown separately because the real amount depends
        // on the bard's mana.
        double base = Math.max(0, cfg("shield_base", 20.0) + steps(spellLevel) * cfg("shield_base_per_level", 0.1));
        double pct = Math.max(0, cfg("shield_max_mana_percent", 25.0)
                + steps(spellLevel) * cfg("shield_max_mana_percent_per_level", 0.1));
        return List.of(Component.m_237110_("spell.aylelrpgspells.rampart_ballad.grimoire.shield",
                fmt(base), fmt(pct), fmt(getShieldDurationTicks(spellLevel) / 20.0), fmt(getRadius())));
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Arguments for the description text: radius, then shield seconds at this level.
        return new Object[]{fmt(getRadius()), fmt(getShieldDurationTicks(spellLevel) / 20.0)};
    }

    /** Joue le son de la ballade au début de l'incantation. */
    @Override
    public void onCastStart(ServerPlayer player, int spellLevel) {
        // Plays at the player's position with volume and pitch 1.0, in the PLAYERS sound category.
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                (SoundEvent) ModSounds.RAMPART_BALLAD.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // Passes the radius already clamped by getRadius, so the manager gets a value between 1
        // and 64.
        BardSpellManager.castRampartBallad(player, this, spellLevel, getRadius());
    }

}
