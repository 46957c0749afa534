/*
 * Throws a fan of daggers when a cast completes, spreading them evenly across a cone centred on
 * the player's look and giving each dagger a homing target chosen by bestInSector. A set of
 * already chosen entity ids is filled as the loop runs, so each foe is the target of at most one
 * dagger per cast. Dagger count and cone width come from config keys seeded by addThiefDefaults
 * and clamped in getDaggers and getCone. The ids returned by milestone10 and milestone20 switch on
 * return piercing and the larger dagger count.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.handler.ThiefSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Dague en éventail (Voleur) : un éventail de dagues d'un coup. Chaque dague a un
 * verrouillage <b>latéral</b> : elle chasse le mob le plus proche de <b>sa propre
 * trajectoire</b> (pas de son axe radial), et chaque mob n'est choisi qu'une fois par cast.
 * Palier 10 : les dagues traversent au retour. Palier 20 : plus de dagues (5 par défaut).
 */
public class DaggerFanSpellDefinition extends ThiefSpellDefinition {

    /**
     * Single shared instance; the constructor is private, so every caller uses this object.
     */
    public static final DaggerFanSpellDefinition INSTANCE = new DaggerFanSpellDefinition();
    public static final String ID = "dagger_fan";
    public static final String MILESTONE_MORE_DAGGERS = "more_daggers";
    public static final String MILESTONE_RETURN_PIERCE = "return_pierce";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public Item getSpellItem() {
        return ModItems.DAGGER_FAN_BOOK.get();
    }

    @Override
    protected int defaultCost() {
        return 14;
    }

    @Override
    protected int defaultCooldownTicks() {
        return 200; // 10 s
    }

    @Override
    public int getCastDurationTicks() {
        return 8;
    }

    @Override
    public String getDefaultCastAnimation() {
        return "cast_thief_fan";
    }

    @Override
    public double getDefaultBaseDamage() {
        return 5.06;
    }

    @Override
    public double getDefaultRatioPercent() {
        return 44.275;
    }

    @Override
    public double getDefaultStandaloneBaseDamage() {
        return 3.795;
    }

    @Override
    public List<Map<String, Double>> getLegacyDefaultValueSets() {
        return List.of(
                Map.of("base_damage", 4.0, "ratio_percent", 35.0, "standalone_base_damage", 3.0),
                Map.of("base_damage", 4.6, "ratio_percent", 40.25, "standalone_base_damage", 3.45)
        );
    }

    @Override
    public double getDefaultProjectileRange() {
        return 10.0;
    }

    @Override
    protected String milestone10() {
        return MILESTONE_RETURN_PIERCE;
    }

    @Override
    protected String milestone20() {
        return MILESTONE_MORE_DAGGERS;
    }

    @Override
    public boolean piercesOnReturnFromHost(int spellLevel) {
        // Return piercing is on only once hasMilestone reports the MILESTONE_RETURN_PIERCE
        // milestone for this spell level.
        return hasMilestone(MILESTONE_RETURN_PIERCE, spellLevel);
    }

    @Override
    protected void addThiefDefaults(JsonObject entry) {
        // getDaggers and getCone read these keys, with the same fallbacks (3, 5, 50.0) when a key
        // is absent.
        entry.addProperty("daggers", 3);
        entry.addProperty("daggers_milestone", 5);
        entry.addProperty("cone_degrees", 50.0);
    }

    public int getDaggers(int spellLevel) {
        // The milestone selects daggers_milestone over daggers, and either value is clamped to
        // 1..9, so a config of 0 gives one dagger and 20 gives nine.
        return Math.max(1, Math.min(9, hasMilestone(MILESTONE_MORE_DAGGERS, spellLevel)
                ? cfgInt("daggers_milestone", 5) : cfgInt("daggers", 3)));
    }

    public double getCone() {
        // Clamped to 5..170 degrees, so the fan never collapses to a line or reaches a half-turn.
        return Math.max(5.0, Math.min(170.0, cfg("cone_degrees", 50.0)));
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_RETURN_PIERCE.equals(effectId)) {
            return Component.m_237115_("spell.aylelrpgspells.dagger_fan.milestone.return_pierce");
        }
        if (MILESTONE_MORE_DAGGERS.equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.dagger_fan.milestone.more_daggers",
                    Math.max(1, Math.min(9, cfgInt("daggers_milestone", 5))));
        }
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // The translation string expects the dagger count first, then the formatted range.
        return new Object[]{getDaggers(spellLevel), fmt(getProjectileRange(spellLevel))};
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        int n = getDaggers(spellLevel);
        double range = getProjectileRange(spellLevel);
        double cone = Math.toRadians(getCone());
        // Each dagger owns an equal slice of the cone; 50 degrees over 3 daggers gives slices of
        // about 16.7 degrees.
        double sector = cone / n;
        Vec3 start = SpellProjectileLauncher.rightHandPoint(player);
        Vec3 look = player.m_20154_();

        Set<Integer> taken = new HashSet<>();
        for (int i = 0; i < n; i++) {
            // Direction étalée dans le cône (centré sur le regard).
            double offset = n == 1 ? 0.0 : -cone / 2.0 + sector * (i + 0.5);
            // offset puts dagger i at the middle of its slice: 3 daggers over 50 degrees gives
            // -16.7, 0 and +16.7 degrees, and a single dagger goes straight along look. The look
            // vector is then turned by -offset radians.
            Vec3 dir = look.m_82524_((float) -offset);

            // Verrouillage latéral : le mob le plus proche de CETTE trajectoire, une
            // seule dague par cible.
            LivingEntity lock = bestInSector(player, start, dir, range,
                    sector * 0.5 + Math.toRadians(8.0), taken);
            // The search half-angle is half a slice plus 8 degrees, so neighbouring search cones
            // overlap (5 daggers over 50 degrees: 10 degree slices, 13 degree half-angle).
            // Recording the lock before the next iteration is what keeps two daggers off the same
            // foe.
            if (lock != null) taken.add(lock.m_19879_());
            // A dagger with no lock is still thrown and flies along dir without a target.
            launchDagger(player, spellLevel, start, dir, lock, range);
        }
        playThrowSound(player, 0.9f);
        ThiefSpellManager.endIfDone(player, ID);
    }

    /** Mob le plus proche de l'AXE de la trajectoire (distance angulaire), dans la zone du vol. */
    private LivingEntity bestInSector(ServerPlayer player, Vec3 start, Vec3 dir, double range,
                                      double halfAngle, Set<Integer> taken) {
        LivingEntity best = null;
        // Starting bestAngle at halfAngle admits only foes strictly inside the cone. Each accepted
        // foe then narrows the bound, so the final pick has the smallest angle to dir.
        double bestAngle = halfAngle;
        // The box around the player only prefilters; the exact distance test below measures from
        // start and turns it into a sphere of radius range.
        AABB zone = player.m_20191_().m_82400_(range);
        for (LivingEntity e : player.m_9236_().m_45976_(LivingEntity.class, zone)) {
            if (taken.contains(e.m_19879_()) || !ThiefSpellManager.isFoe(player, e)) continue;
            Vec3 to = e.m_20191_().m_82399_().m_82546_(start);
            double dist = to.m_82553_();
            // Foes beyond range are dropped, and near-zero vectors are skipped because normalising
            // them for the angle would be undefined.
            if (dist > range || dist < 0.001) continue;
            // The dot product of the two unit vectors is clamped to [-1, 1], so rounding just past
            // 1 cannot make acos return NaN.
            double angle = Math.acos(Math.max(-1.0,
                    Math.min(1.0, to.m_82541_().m_82526_(dir.m_82541_()))));
            if (angle >= bestAngle) continue;
            // Line of sight is checked last, only for candidates that already beat the current
            // best angle.
            if (!player.m_142582_(e)) continue;
            best = e;
            bestAngle = angle;
        }
        return best;
    }

    private DaggerFanSpellDefinition() {
    }
}
