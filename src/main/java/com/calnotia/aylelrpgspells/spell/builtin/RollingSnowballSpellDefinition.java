/*
 * Defines the rolling snowball snow spell as a single shared instance whose effect lasts as long
 * as the ball orbits the caster. Casting calls RollingSnowballEntity.start. A later press while
 * the effect is active calls launch and, if the launch succeeds, broadcasts the push gesture; the
 * cooldown starts only when the effect ends. The getters read the JSON entry seeded by
 * addSpecificConfigDefaults, convert seconds to ticks where needed and clamp each value. The size
 * helpers map a ball diameter onto a damage factor and a snow stack count.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.entity.RollingSnowballEntity;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonObject;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

/**
 * Boule de Neige Roulante — élément neige. Le cast forme une boule qui orbite
 * autour du mage en grossissant ; un nouvel appui pendant l'effet la lance à la
 * poursuite des ennemis. Palier 10 : avalanche. Palier 20 : plus de passagers.
 */
public class RollingSnowballSpellDefinition extends MageElementalSpellDefinition {
    /**
     * The constructor is private, so this is the only instance.
     */
    public static final RollingSnowballSpellDefinition INSTANCE = new RollingSnowballSpellDefinition();

    public static final String ID = "rolling_snowball";
    public static final String MILESTONE_AVALANCHE = "rolling_snowball_avalanche";
    public static final String MILESTONE_FIVE_PASSENGERS = "rolling_snowball_five_passengers";

    /** Geste distinct joué quand le mage détache la boule de son orbite. */
    public static final String GESTURE_PUSH = "cast_rolling_snowball_push";

    private RollingSnowballSpellDefinition() {
        super(ID, SpellElementType.NEIGE, 25, 3, 360, 8, 20.0d, 150.0d, 10.0d, 24.0d,
                "cast_rolling_snowball_form", false);
    }

    @Override public Item getSpellItem() {
        return ModItems.ROLLING_SNOWBALL_BOOK.get();
    }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("_comment_size", "Diametre de la boule (blocs) : de min a max en grow_seconds toute seule ; chaque autre sort de neige ajoute feed_blocks.");
        // Sizes are diameters in blocks; the getters keep the minimum at 0.3 or more and the
        // maximum no smaller than the minimum.
        entry.addProperty("min_size_blocks", 0.6d);
        entry.addProperty("max_size_blocks", 3.0d);
        entry.addProperty("grow_seconds", 12.0d);
        entry.addProperty("feed_blocks", 0.75d);
        entry.addProperty("_comment_damage", "Degats de la boule = base et ratio du JSON x un facteur qui va de min_damage_factor (petite) a 1 (taille max).");
        entry.addProperty("min_damage_factor", 0.4d);
        entry.addProperty("hold_mana_per_second", 2.0d);
        entry.addProperty("_comment_orbit", "Tours par seconde autour du mage : de min a max en grossissant (max 0,5 = 1 tour toutes les 2 s).");
        entry.addProperty("orbit_turns_min", 0.12d);
        entry.addProperty("orbit_turns_max", 0.5d);
        entry.addProperty("_comment_chase", "Poursuite en blocs/s : depart, gain chaque seconde, plafond.");
        // These values are in blocks per second here; the getters below convert them to per-tick
        // values.
        entry.addProperty("chase_speed", 9.4d);
        entry.addProperty("chase_accel_per_second", 1.0d);
        entry.addProperty("chase_speed_max", 30.0d);
        entry.addProperty("no_target_ticks", 100);
        entry.addProperty("passengers", 3);
        entry.addProperty("passengers_milestone", 5);
        entry.addProperty("passenger_damage_percent", 50.0d);
        entry.addProperty("avalanche_radius_blocks", 3.0d);
        entry.addProperty("avalanche_damage_percent", 50.0d);
        entry.addProperty("fling_blocks", 4.5d);
        entry.addProperty("fling_height_blocks", 2.5d);
        entry.addProperty("_comment_player_fall", "Joueur envole : la chute lui coute au plus ce % de sa vie maximale (les monstres prennent la chute complete).");
        entry.addProperty("player_fall_max_health_percent", 10.0d);
        entry.addProperty("hop_blocks", 4.0d);
    }

    public double getMinSize() { return Math.max(0.3d, num("min_size_blocks", 0.6d)); }
    public double getMaxSize() { return Math.max(getMinSize(), num("max_size_blocks", 3.0d)); }
    /** Enflement par tick pour aller de min à max sur grow_seconds. */
    public double getGrowPerTick() {
        // Defaults: (3.0 − 0.6) / (12 × 20) = 2.4 / 240 = 0.01 blocks per tick. A grow time under
        // one tick counts as one tick, so the divisor never reaches zero.
        return (getMaxSize() - getMinSize()) / Math.max(1d, num("grow_seconds", 12.0d) * 20.0d);
    }
    public double getFeedBlocks() { return Math.max(0.0d, num("feed_blocks", 0.75d)); }
    /**
     * Clamped to 0..1, so damageFactor always lands between this value and 1.
     */
    public double getMinDamageFactor() { return Math.max(0.0d, Math.min(1.0d, num("min_damage_factor", 0.4d))); }
    public double getHoldManaPerSecond() { return Math.max(0.0d, num("hold_mana_per_second", 2.0d)); }
    public double getOrbitTurnsMin() { return Math.max(0.01d, num("orbit_turns_min", 0.12d)); }
    public double getOrbitTurnsMax() { return Math.max(getOrbitTurnsMin(), num("orbit_turns_max", 0.5d)); }
    /**
     * 9.4 / 20 = 0.47 blocks per tick, with a floor of 0.05.
     */
    public double getChaseSpeed() { return Math.max(0.05d, num("chase_speed", 9.4d) / 20.0d); }
    /**
     * Divided by 400 (20 × 20) because a gain per second in blocks per second becomes a gain per
     * tick in blocks per tick: 1.0 / 400 = 0.0025, and over 20 ticks that adds 0.05 blocks per
     * tick, or 1 block per second.
     */
    public double getChaseAccelPerTick() { return Math.max(0.0d, num("chase_accel_per_second", 1.0d) / 400.0d); }
    /**
     * 30 / 20 = 1.5 blocks per tick, and never below the starting chase speed.
     */
    public double getChaseSpeedMax() { return Math.max(getChaseSpeed(), num("chase_speed_max", 30.0d) / 20.0d); }
    /**
     * Never less than 20 ticks.
     */
    public int getNoTargetTicks() { return Math.max(20, whole("no_target_ticks", 100)); }
    /**
     * The level-20 milestone switches to passengers_milestone; both counts have a floor of 0.
     */
    public int getPassengers(int spellLevel) { return hasMilestone(MILESTONE_FIVE_PASSENGERS, spellLevel) ? Math.max(0, whole("passengers_milestone", 5)) : Math.max(0, whole("passengers", 3)); }
    /**
     * Converts the percent to a multiplier, so 50 becomes 0.5.
     */
    public double getPassengerFactor() { return Math.max(0.0d, num("passenger_damage_percent", 50.0d)) / 100.0d; }
    public double getAvalancheRadius() { return Math.max(0.0d, num("avalanche_radius_blocks", 3.0d)); }
    public double getAvalancheFactor() { return Math.max(0.0d, num("avalanche_damage_percent", 50.0d)) / 100.0d; }
    public double getFlingBlocks() { return Math.max(0.0d, num("fling_blocks", 4.5d)); }
    public double getFlingHeight() { return Math.max(0.0d, num("fling_height_blocks", 2.5d)); }
    /** Part de vie maximale qu'un joueur perd, au plus, à la chute après un envol. */
    public double getPlayerFallCapPercent() { return Math.max(0.0d, Math.min(100.0d, num("player_fall_max_health_percent", 10.0d))); }
    public double getHopBlocks() { return Math.max(1.0d, num("hop_blocks", 4.0d)); }

    /** Facteur de dégâts de la boule à une taille donnée — petite = faible, taille max = ×1. */
    public double damageFactor(double size) {
        // The span has a floor of 0.01, so equal minimum and maximum sizes never cause a division
        // by zero.
        double t = (size - getMinSize()) / Math.max(0.01d, getMaxSize() - getMinSize());
        t = Math.max(0.0d, Math.min(1.0d, t));
        // Rises linearly from the minimum factor to 1. With the defaults, size 1.8 gives t = 1.2 /
        // 2.4 = 0.5, and 0.4 + 0.6 × 0.5 = 0.7.
        return getMinDamageFactor() + (1.0d - getMinDamageFactor()) * t;
    }

    /** Stacks de Neige déposés selon la taille de lancer : 1 petite, 2 moyenne (50 % grossie), 3 max. */
    public int snowStacks(double size) {
        double t = (size - getMinSize()) / Math.max(0.01d, getMaxSize() - getMinSize());
        // t is not clamped here, so sizes beyond the maximum still give 3 and sizes below the
        // minimum give 1; the 0.999 threshold counts a ball a hair under the maximum as full size.
        return t >= 0.999d ? 3 : (t >= 0.5d ? 2 : 1);
    }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject m = new JsonObject();
        // Keys are spell levels written as strings: avalanche at 10, more passengers at 20.
        m.addProperty("10", MILESTONE_AVALANCHE);
        m.addProperty("20", MILESTONE_FIVE_PASSENGERS);
        return m;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        // The avalanche text shows the radius and a percent (0.5 is shown as 50). The passenger
        // text reads the milestone count directly, since getPassengers needs a level.
        if (MILESTONE_AVALANCHE.equals(effectId)) return milestone("avalanche", fmt(getAvalancheRadius()), fmt(getAvalancheFactor() * 100.0d));
        if (MILESTONE_FIVE_PASSENGERS.equals(effectId)) return milestone("five_passengers", Math.max(0, whole("passengers_milestone", 5)));
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Positional arguments, in this order: maximum size, grow seconds as configured
        // (unclamped), passenger count, passenger percent, range.
        return new Object[]{fmt(getMaxSize()), fmt(num("grow_seconds", 12.0d)), getPassengers(spellLevel), fmt(getPassengerFactor() * 100.0d), fmt(getProjectileRange(spellLevel))};
    }

    /** Le délai part à la fin de l'effet, pas au cast. */
    @Override public boolean startsCooldownOnEffectEnd() { return true; }

    /** L'effet tient tant que le mage orbite sa boule. */
    @Override public boolean isSustainedEffectActive(ServerPlayer player) {
        return RollingSnowballEntity.isOrbiting(player);
    }

    /** Nouvel appui pendant l'effet : lance la boule et joue le geste de poussée. */
    @Override public void onPressWhileEffectActive(ServerPlayer player, int spellLevel) {
        // The gesture is broadcast only when launch reports success, so a press with nothing to
        // launch plays nothing.
        if (RollingSnowballEntity.launch(player)) {
            SpellCastManager.broadcastGesture(player, GESTURE_PUSH);
        }
    }

    /** Le cast du sort arme la boule ; un nouvel appui la lance. */
    @Override protected void cast(ServerPlayer player, int spellLevel, LivingEntity target) {
        // The target parameter is not used; the ball is started around the caster.
        RollingSnowballEntity.start(player, this, spellLevel);
    }

    @Override public SoundEvent getCastSound() { return SoundEvents.f_12482_; }
    @Override public float getCastSoundVolume() { return 0.9f; }
    /**
     * Together with the volume above, this tunes how the cast sound is played.
     */
    @Override public float getCastSoundPitch() { return 0.8f; }
}
