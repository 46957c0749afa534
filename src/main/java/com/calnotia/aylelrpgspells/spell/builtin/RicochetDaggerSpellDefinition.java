/*
 * Defines the ricochet dagger thief spell as a single shared instance, with its cost, cooldown,
 * damage defaults, config keys and milestone rules, plus its cast and recall behaviour. When the
 * cast completes, it throws a dagger from the right hand toward the aim point, passes along any
 * locked target, and tells the dagger how many bounces to make and how far each may reach. The
 * getters read the JSON entry seeded by addThiefDefaults and clamp each value, so the dagger and
 * the description text always see bounded numbers. On recall, every chained target and then the
 * host is struck again with a per-index bonus, and the survivors are pulled horizontally toward an
 * anchor.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.entity.ThiefDaggerEntity;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.ThiefSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

/**
 * Lame ricochet — la dague lancée touche une première cible puis rebondit vers
 * ses voisines. Palier 10 : chaque rebond frappe plus fort. Palier 20 : plus de
 * cibles. Au recall, les cibles sont aspirées vers la première ({@link #onRecallHit}).
 */
public class RicochetDaggerSpellDefinition extends ThiefSpellDefinition {
    /**
     * The constructor is private, so every caller shares this one object and its config lookups.
     */
    public static final RicochetDaggerSpellDefinition INSTANCE = new RicochetDaggerSpellDefinition();

    /**
     * Returned by getId and also passed to ThiefSpellManager.endIfDone, so both calls always use
     * the same string.
     */
    public static final String ID = "ricochet_dagger";
    public static final String MILESTONE_MORE_TARGETS = "more_targets";
    public static final String MILESTONE_SHARP_RICOCHET = "sharp_ricochet";

    /** Blocs parcourus par unité de vitesse d'aspiration. */
    private static final double PULL_TRAVEL_PER_SPEED = 6.5d;
    /** Distance (blocs) à laquelle l'aspiration s'arrête : les ennemis se collent autour du premier. */
    private static final double PACK_GAP_BLOCKS = 1.3d;

    private RicochetDaggerSpellDefinition() {
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public Item getSpellItem() {
        return ModItems.RICOCHET_DAGGER_BOOK.get();
    }

    @Override
    protected int defaultCost() {
        return 18;
    }

    @Override
    protected int defaultCooldownTicks() {
        // 12 seconds at 20 ticks per second, which is 240 ticks.
        return 12 * 20;
    }

    @Override
    public int getCastDurationTicks() {
        return 8;
    }

    @Override
    public String getDefaultCastAnimation() {
        return "cast_thief_throw";
    }

    @Override
    public double getDefaultBaseDamage() {
        return 6.325d;
    }

    @Override
    public double getDefaultRatioPercent() {
        // 49.5 × 1.15 = 56.925 percent.
        return 49.5d * 1.15d;
    }

    // Dégâts autonomes ≈ 80 % de la zone directe (5.5 × 0.92).
    @Override
    public double getDefaultStandaloneBaseDamage() {
        return 5.06d;
    }

    @Override
    public List<Map<String, Double>> getLegacyDefaultValueSets() {
        // Each map pairs config keys with values; for example, the second set holds 5.75 base
        // damage, 51.75 ratio and 4.6 standalone damage.
        return List.of(
                Map.of("base_damage", 5.0d, "ratio_percent", 45.0d, "standalone_base_damage", 4.0d),
                Map.of("base_damage", 5.0d * 1.15d, "ratio_percent", 51.75d, "standalone_base_damage", 4.0d * 1.15d),
                Map.of("bounce_range_blocks", 6.0d)
        );
    }

    @Override
    public double getDefaultProjectileRange() {
        return 18.0d;
    }

    @Override
    protected String milestone10() {
        return MILESTONE_SHARP_RICOCHET;
    }

    @Override
    protected String milestone20() {
        return MILESTONE_MORE_TARGETS;
    }

    @Override
    protected void addThiefDefaults(JsonObject entry) {
        // targets counts the first hit as well as the bounces; targets_milestone replaces it once
        // the level-20 milestone is held.
        entry.addProperty("targets", 3);
        entry.addProperty("targets_milestone", 4);
        entry.addProperty("bounce_range_blocks", 8.0d);
        entry.addProperty("_comment_pack", "Rappel : part de la distance que chaque ennemi parcourt vers le premier touche (1 = colle a lui, 0 = ne bouge pas).");
        entry.addProperty("pack_pull_fraction", 1.0d);
        entry.addProperty("_comment_sharp_ricochet", "Palier 10 : chaque rebond fait +sharp_bonus_percent_per_bounce % de plus que le precedent.");
        entry.addProperty("sharp_bonus_percent_per_bounce", 15.0d);
    }

    public int getTargets(int spellLevel) {
        // Clamped to 1..5 whatever the config says: 9 yields 5 and 0 yields 1, so the bounce count
        // passed at cast time is never negative.
        return Math.max(1, Math.min(5, hasMilestone(MILESTONE_MORE_TARGETS, spellLevel)
                ? cfgInt("targets_milestone", 4) : cfgInt("targets", 3)));
    }

    public double getBounceRange() {
        // Bounce reach is clamped to 1..16 blocks.
        return Math.max(1.0d, Math.min(16.0d, cfg("bounce_range_blocks", 8.0d)));
    }

    public double getPackPullFraction() {
        // Clamped to 0..1.5. The value scales the recall pull speed linearly, so 0 stops all
        // pulling.
        return Math.max(0.0d, Math.min(1.5d, cfg("pack_pull_fraction", 1.0d)));
    }

    public double getSharpBonusPercent() {
        // Only a lower bound applies: negative percents become 0, and large ones pass through
        // unchanged.
        return Math.max(0.0d, cfg("sharp_bonus_percent_per_bounce", 15.0d));
    }

    private double sharpFactor(int spellLevel, int index) {
        if (!hasMilestone(MILESTONE_SHARP_RICOCHET, spellLevel)) {
            return 1.0d;
        }
        // Index 0, the first hit, is always ×1. With the default 15 %, index 2 gives 1 + 2 × 15 /
        // 100 = 1.3. Negative indexes count as 0.
        return 1.0d + Math.max(0, index) * getSharpBonusPercent() / 100.0d;
    }

    @Override
    public double launchHitFactor(int spellLevel, int bounceIndex) {
        // The dagger's launch hits use the same ramp as the recall, so bounce n is multiplied by
        // sharpFactor(level, n).
        return sharpFactor(spellLevel, bounceIndex);
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_SHARP_RICOCHET.equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.ricochet_dagger.milestone.sharp_ricochet", fmt(getSharpBonusPercent()));
        }
        if (MILESTONE_MORE_TARGETS.equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.ricochet_dagger.milestone.more_targets", Math.max(1, Math.min(5, cfgInt("targets_milestone", 4))));
        }
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Positional description arguments, in this order: throw range, target count, bounce
        // range.
        return new Object[]{fmt(getProjectileRange(spellLevel)), getTargets(spellLevel), fmt(getBounceRange())};
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        double range = getProjectileRange(spellLevel);
        Vec3 start = SpellProjectileLauncher.rightHandPoint(player);
        LivingEntity lock = SpellProjectileLauncher.findLockTarget(player, range);
        // The direction is the aim point minus the hand position, so its length is the distance to
        // the aim point, not 1.
        Vec3 dir = SpellProjectileLauncher.aimPoint(player, range).m_82546_(start);
        ThiefDaggerEntity dagger = launchDagger(player, spellLevel, start, dir, lock, range);
        // N cibles = 1 touchée + (N-1) rebonds.
        dagger.setBounces(getTargets(spellLevel) - 1, getBounceRange());
        playThrowSound(player, 1.1f);
        ThiefSpellManager.endIfDone(player, ID);
    }

    /**
     * Recall : chaque cible de la chaîne, puis l'hôte, est frappée ; les cibles
     * non-boss sont ensuite aspirées vers l'ancre, la première cible encore en vie.
     */
    @Override
    public void onRecallHit(ServerPlayer owner, ThiefDaggerEntity dagger, LivingEntity host,
                            int spellLevel, int plantedTicks) {
        // A new list is built so that appending the host leaves the dagger's chain untouched; list
        // order then drives the sharp bonus.
        List<LivingEntity> linked = new ArrayList<>(dagger.getChain());
        linked.add(host);
        // One multiplier is shared by every strike in this recall.
        double factor = recallFactor(owner, dagger);

        // The anchor defaults to the first entry even if it fails m_6084_, so center is always
        // set. Otherwise it is the first entry that passes m_6084_, scanning the chain and then
        // the host.
        LivingEntity anchor = linked.get(0);
        for (LivingEntity e : linked) {
            if (e.m_6084_()) {
                anchor = e;
                break;
            }
        }
        // Captured once before any strike, so later movement of the anchor does not shift the pull
        // target.
        Vec3 center = anchor.m_20182_();

        // i counts every list position, including entries that get skipped, so the host (last in
        // the list) always gets the largest sharp factor.
        for (int i = 0; i < linked.size(); i++) {
            LivingEntity e = linked.get(i);
            if (!e.m_6084_() || !SpellCastManager.canAffect(owner, e)) {
                continue;
            }
            // Palier 10 : chaque rebond frappe plus fort (+bonus % par rebond).
            if (strike(owner, e, dagger, spellLevel, factor * sharpFactor(spellLevel, i))) {
                // Only a successful strike re-plants the dagger, using the damage recorded for
                // that strike.
                onDaggerPlanted(owner, e, lastStrikeDamage(spellLevel));
            }
            // The anchor, boss entities and entries that fail m_6084_ after being struck are hit
            // but never pulled.
            if (e == anchor || LevelingBridge.isBoss(e) || !e.m_6084_()) {
                continue;
            }
            // The y offset is zeroed so the pull is horizontal only; the vertical lift is set
            // separately below.
            Vec3 pull = new Vec3(center.f_82479_ - e.m_20185_(), 0.0d, center.f_82481_ - e.m_20189_());
            double dist = pull.m_82553_();
            // Targets already within 1.3 blocks are left in place, which also keeps dist away from
            // zero before the division below.
            if (dist <= PACK_GAP_BLOCKS) {
                continue;
            }
            // Rappel : on colle l'ennemi au premier (fraction 1) d'un coup sec.
            double speed = Math.min(2.5d, (dist - PACK_GAP_BLOCKS) * getPackPullFraction()
                    / PULL_TRAVEL_PER_SPEED);
            // Scaling by speed / dist turns the horizontal offset into a vector whose length is
            // speed.
            Vec3 v = pull.m_82490_(speed / dist);
            // The lift is 0.25 plus 12 % of how far the anchor sits above the target, with the
            // extra part capped at 0.4. A target 2 blocks below the anchor gets 0.25 + 0.24 =
            // 0.49; a target above it gets 0.25.
            double up = 0.25d + Math.max(0.0d, Math.min(0.4d, (center.f_82480_ - e.m_20186_()) * 0.12d));
            // Le joueur ressent l'aspiration (setDeltaMovement seul ne part pas
            // aux joueurs : il ne remplit pas hurtMarked).
            e.m_20334_(v.f_82479_, up, v.f_82481_);
            e.f_19864_ = true;
        }
    }
}
