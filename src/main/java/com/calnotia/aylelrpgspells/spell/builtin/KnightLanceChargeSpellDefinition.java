/*
 * Defines the lance charge spell as a held cast. onCastComplete starts a charge in
 * KnightSpellManager, isSustainedEffectActive asks the manager whether that charge is still
 * running, and onPressWhileEffectActive asks the manager to release it. The held time becomes a
 * charge fraction through chargeOf, which then sets the dash length through distanceAt and the
 * damage multiplier through damageFactorAt. Both read the clamped config getters. The cooldown is
 * flagged to start at effect end and the hold bar to fill; level 10 adds dash targets and level 20
 * adds a wall bonus for the impaled enemy.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.handler.KnightSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/**
 * Charge de lance — on maintient le sort pour charger la lance, puis on relâche
 * pour se ruer en ligne droite. Plus on charge longtemps, plus on va loin.
 * On peut relâcher plus tôt, sinon la charge se relâche toute seule.
 */
public class KnightLanceChargeSpellDefinition extends KnightSpellDefinition {

    public static final KnightLanceChargeSpellDefinition INSTANCE = new KnightLanceChargeSpellDefinition();
    public static final String ID = "knight_lance_charge";

    /** Palier 1 (niveau 10) : la trajectoire transperce plus d'ennemis. */
    public static final String MILESTONE_EXTRA_TARGETS = "extra_targets";
    /** Palier 2 (niveau 20) : l'ennemi empalé écrasé contre un mur prend des dégâts en plus. */
    public static final String MILESTONE_IMPALE = "impale";

    /** Animation de maintien jouée pendant la charge. */
    public static final String HOLD_ANIMATION = "hold_knight_lance_charge";

    private KnightLanceChargeSpellDefinition() {}

    @Override public String getId() { return ID; }
    @Override public Item getSpellItem() { return ModItems.KNIGHT_LANCE_CHARGE_BOOK.get(); }
    @Override protected int defaultCost() { return 30; }
    @Override protected int defaultCooldownTicks() { return 400; }
    @Override public String getChannelAnimation() { return HOLD_ANIMATION; }
    /**
     * Per the config comment below, these damage defaults are full-charge figures; damageFactorAt
     * supplies a multiplier that runs from the minimum factor at zero charge to 1 at full charge.
     */
    @Override public double getDefaultBaseDamage() { return 18.0; }
    @Override public double getDefaultRatioPercent() { return 150.0; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.2; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.2; }
    @Override public double getDefaultStandaloneBaseDamage() { return 13.0; }

    @Override public double getDefaultXpMultiplier() { return 0.5; }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("_comment_damage", "base_damage et ratio_percent : chiffres a PLEINE charge ; sans charge, min_charge_damage_percent de ces degats.");
        // full_charge_ticks is the time to reach a charge of 1.0, and auto_release_ticks is the
        // limit after which the charge lets go by itself; its getter never lets that limit fall
        // below full charge.
        entry.addProperty("full_charge_ticks", 60);
        entry.addProperty("auto_release_ticks", 80);

        // Sans charge, les dégâts valent cette fraction des dégâts à pleine charge.
        entry.addProperty("min_charge_damage_percent", 40.0);
        // Ralentissement appliqué au joueur pendant la charge.
        entry.addProperty("charge_slow_percent", 30.0);

        entry.addProperty("_comment_distance", "Ruee : base_distance_blocks + distance_per_second_blocks par seconde de charge (charge plafonnee).");
        entry.addProperty("base_distance_blocks", 2.0);
        entry.addProperty("distance_per_second_blocks", 2.0);
        // Dash speed and hit half-width are only written and clamped in this class; nothing here
        // combines them with the charge.
        entry.addProperty("dash_speed_blocks_per_tick", 0.8);
        entry.addProperty("hit_half_width_blocks", 0.9);

        // Nombre d'ennemis touchés par la ruee.
        entry.addProperty("targets", 3);

        entry.addProperty("extra_targets", 1);

        // Palier « empalement » : bonus sur les dégâts du coup si l'ennemi empalé
        // est écrasé contre un mur.
        entry.addProperty("_comment_impale", "Palier 20 : degats en plus (% des degats du coup) si l'ennemi empale est ecrase contre un mur.");
        entry.addProperty("impale_wall_bonus_percent", 50.0);
    }

    /**
     * Clamped to 10..200 ticks. getAutoReleaseTicks uses this result as its lower bound and 400 as
     * its upper bound, so with a full charge of 60 a configured auto release of 40 becomes 60.
     */
    public int getFullChargeTicks() { return (int) Math.max(10, Math.min(200, cfg("full_charge_ticks", 60.0))); }
    /** Au-delà, la charge se relâche toute seule. */
    public int getAutoReleaseTicks() { return (int) Math.max(getFullChargeTicks(), Math.min(400, cfg("auto_release_ticks", 80.0))); }
    /**
     * The default 40 percent gives 0.4, which is the damage factor at zero charge.
     */
    public double getMinChargeFactor() { return Math.max(0.0, Math.min(100.0, cfg("min_charge_damage_percent", 40.0))) / 100.0; }
    /**
     * This stays a percent in 0..100 rather than becoming a factor, and the grimoire shows it that
     * way.
     */
    public double getChargeSlowPercent() { return Math.max(0.0, Math.min(100.0, cfg("charge_slow_percent", 30.0))); }

    public double getBaseDistance() { return Math.max(0.5, Math.min(16.0, cfg("base_distance_blocks", 2.0))); }
    /**
     * Zero is allowed here, which fixes the dash length at the base distance whatever the charge.
     */
    public double getDistancePerSecond() { return Math.max(0.0, Math.min(16.0, cfg("distance_per_second_blocks", 2.0))); }
    public double getDashSpeed() { return Math.max(0.2, Math.min(2.0, cfg("dash_speed_blocks_per_tick", 0.8))); }
    public double getHitHalfWidth() { return Math.max(0.3, Math.min(3.0, cfg("hit_half_width_blocks", 0.9))); }

    public int getExtraTargets() { return (int) Math.max(0, Math.min(20, cfg("extra_targets", 1.0))); }
    /**
     * The bonus percent is clamped to 0..500 and returned as a factor, so 50 gives 0.5; the
     * milestone text multiplies it back by 100.
     */
    public double getImpaleWallBonus() { return Math.max(0.0, Math.min(500.0, cfg("impale_wall_bonus_percent", 50.0))) / 100.0; }

    public int getTargets(int spellLevel) {
        // Same scheme as the draw slash count: the base is clamped to 1..20 and getExtraTargets is
        // added at the level-10 milestone, so the defaults give 3, or 4 with the milestone.
        int base = (int) Math.max(1, Math.min(20, cfg("targets", 3.0)));
        return base + (hasMilestone(MILESTONE_EXTRA_TARGETS, spellLevel) ? getExtraTargets() : 0);
    }

    /** Fraction de charge (0..1) après avoir chargé {@code heldTicks} tics, plafonnée à pleine charge. */
    public double chargeOf(long heldTicks) {
        // Divides in floating point by the full-charge ticks, then clamps: with 60 ticks, 30 held
        // gives 0.5, 90 gives 1.0, and a negative count gives 0.
        return Math.max(0.0, Math.min(1.0, heldTicks / (double) getFullChargeTicks()));
    }

    /** Distance de la ruee pour une fraction de charge donnée. */
    public double distanceAt(double charge) {
        // The charge is turned into seconds by multiplying by full-charge ticks / 20. With the
        // defaults, that gives 2 + 2 × 0.5 × 60 / 20 = 5 blocks at half charge and 8 at full. The
        // charge is not clamped here, so a value above 1 lengthens the dash.
        return getBaseDistance() + getDistancePerSecond() * charge * getFullChargeTicks() / 20.0;
    }

    /** Multiplicateur de dégâts : vaut {@code minChargeFactor} au relâchement instantané, 1 à pleine charge. */
    public double damageFactorAt(double charge) {
        double min = getMinChargeFactor();
        // Linear between the minimum factor and 1, with the charge clamped to 0..1; with a minimum
        // of 0.4, a charge of 0.5 gives 0.4 + 0.6 × 0.5 = 0.7.
        return min + (1.0 - min) * Math.max(0.0, Math.min(1.0, charge));
    }

    // ── Paliers ──

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", MILESTONE_EXTRA_TARGETS);
        milestones.addProperty("20", MILESTONE_IMPALE);
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_EXTRA_TARGETS.equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.knight_lance_charge.milestone.extra_targets", getExtraTargets());
        }
        if (MILESTONE_IMPALE.equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.knight_lance_charge.milestone.impale",
                    fmt(getImpaleWallBonus() * 100));
        }
        return super.getMilestoneDescription(effectId);
    }

    // ── Grimoire ──

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // The dash line shows distanceAt(0.0), which is the base distance, and distanceAt(1.0),
        // the full-charge distance, so both ends of the range come from the same formula.
        return List.of(
                Component.m_237110_("spell.aylelrpgspells.knight_lance_charge.grimoire.charge",
                        fmt(getFullChargeTicks() / 20.0), fmt(getMinChargeFactor() * 100), fmt(getChargeSlowPercent())),
                Component.m_237110_("spell.aylelrpgspells.knight_lance_charge.grimoire.dash",
                        fmt(distanceAt(0.0)), fmt(distanceAt(1.0)), getTargets(spellLevel))
        );
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // The arguments are positional: charge time in seconds, base distance, distance per
        // second, full distance and target count, in that order.
        return new Object[]{fmt(getFullChargeTicks() / 20.0), fmt(getBaseDistance()),
                fmt(getDistancePerSecond()), fmt(distanceAt(1.0)), getTargets(spellLevel)};
    }

    // ── Déclenchement ──

    /** Le cooldown court à partir de la fin de l'effet, pas du déclenchement. */
    @Override public boolean startsCooldownOnEffectEnd() { return true; }

    /** La barre de maintien se remplit pendant la charge. */
    @Override public boolean holdBarFills() { return true; }

    /** Effet actif = charge en cours : la touche relâche la ruee. */
    @Override public boolean isSustainedEffectActive(ServerPlayer player) {
        // This class keeps no per-player state; the answer comes from KnightSpellManager for the
        // given player.
        return KnightSpellManager.isLanceChargeActive(player);
    }

    @Override
    public void onPressWhileEffectActive(ServerPlayer player, int spellLevel) {
        // The release is delegated to KnightSpellManager, and the spellLevel argument is not used.
        KnightSpellManager.releaseLanceCharge(player);
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // Only the charge starts here; the release goes through onPressWhileEffectActive, and
        // chargeOf, distanceAt and damageFactorAt give the values it depends on.
        KnightSpellManager.startLanceCharge(player, this, spellLevel);
    }
}
