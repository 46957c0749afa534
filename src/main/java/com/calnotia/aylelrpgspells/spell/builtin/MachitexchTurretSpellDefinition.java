/*
 * Defines the only instance of an arcane spell that, on a completed cast, sends a cast-effect
 * packet to nearby clients and then hands placement to MachitexchTurretEntity.deploy. It passes
 * itself so the entity can read the tuning getters below. Nearly every getter reads a key from
 * JsonConfigManager under the spell id, falls back to a DEFAULT_ constant, and clamps the result
 * to a floor, so bad config cannot produce zero or negative values. addSpecificConfigDefaults
 * seeds the same keys, so key strings and constants must stay in step. Milestones are counted to
 * raise the active-turret cap, and the grimoire and description builders format these same getters
 * for display.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.entity.MachitexchTurretEntity;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellCastEffectPacket;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Adventurer arcane spell that throws and deploys a turret.
 */
public class MachitexchTurretSpellDefinition implements ISpellDefinition {

    /**
     * The only instance, because the constructor is private; deploy receives it and reads all
     * tuning through it.
     */
    public static final MachitexchTurretSpellDefinition INSTANCE = new MachitexchTurretSpellDefinition();
    /**
     * Used as the config lookup key, the prefix of every translation key and the icon file name,
     * so changing it detaches existing config entries and lang keys.
     */
    public static final String ID = "machitexch_turret";
    /** Card the spell is assigned to. */
    public static final List<String> ALLOWED_CARD_IDS = List.of("adventurer");
    /** Milestone effect granting one extra active turret. */
    public static final String MILESTONE_EXTRA_TURRET = "extra_turret";

    /**
     * Fallbacks shared by addSpecificConfigDefaults, which seeds config, and by the getters, which
     * clamp them afterwards; for example, max_charges is floored to 1 whatever is configured.
     */
    private static final int DEFAULT_MAX_CHARGES = 3;
    private static final int DEFAULT_INITIAL_CHARGES = 1;
    /**
     * With these defaults, a 10-block throw arcs 0.6 + 0.15 × 10 = 2.1 blocks high (see
     * getThrowArcHeight).
     */
    private static final double DEFAULT_ARC_HEIGHT = 0.6;
    private static final double DEFAULT_ARC_PER_BLOCK = 0.15;
    private static final int DEFAULT_MAX_ACTIVE = 1;
    /** 0 = unlimited lifetime. */
    private static final int DEFAULT_LIFETIME_TICKS = 0;
    /**
     * Stored as percents; the getters divide by 100, so 40.0 becomes a health fraction of 0.4 and
     * 30.0 a stats fraction of 0.3.
     */
    private static final double DEFAULT_HEALTH_PERCENT = 40.0;
    /**
     * The fold distance is floored at the sleep distance, so with defaults the two stages are 24
     * and then 96 blocks.
     */
    private static final double DEFAULT_SLEEP_DISTANCE = 24.0;
    private static final double DEFAULT_FOLD_DISTANCE = 96.0;
    private static final double DEFAULT_STATS_PERCENT = 30.0;
    private static final double DEFAULT_TURRET_RANGE = 12.0;
    /**
     * Both intervals are in ticks and floored at 1 by their getters, so a configured 0 still
     * leaves at least one tick between shots.
     */
    private static final int DEFAULT_STANDALONE_INTERVAL = 25;
    private static final int DEFAULT_MIN_SHOT_INTERVAL = 4;
    /**
     * Blocks per tick, floored at 0.2 by getBoltSpeed.
     */
    private static final double DEFAULT_BOLT_SPEED = 1.1;
    private static final boolean DEFAULT_PULLS_AGGRO = true;

    private MachitexchTurretSpellDefinition() {}

    // ── Identity ──

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return "spell.aylelrpgspells." + ID + ".name"; }
    @Override public String getDescriptionKey() { return "spell.aylelrpgspells." + ID + ".desc"; }
    @Override public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells." + ID + ".grimoire_desc"; }
    @Override public SpellElementType getElement() { return SpellElementType.ARCANE; }
    @Override public Item getSpellItem() { return ModItems.MACHITEXCH_TURRET_BOOK.get(); }
    @Override public int getRequiredLevel() { return 1; }

    // ── Casting costs ──

    @Override public int getManaCost() { return JsonConfigManager.getSpellInt(ID, "mana_cost", 30); }
    /**
     * Mana (30), hunger (3) and cooldown (500 ticks, shown as 25 seconds in the grimoire) can be
     * overridden per spell in config.
     */
    @Override public int getHungerCost() { return JsonConfigManager.getSpellInt(ID, "hunger_cost", 3); }
    @Override public int getCooldownTicks() { return JsonConfigManager.getSpellInt(ID, "cooldown_ticks", 500); }
    /**
     * Fixed at 20 ticks and not read from config, unlike the costs above.
     */
    @Override public int getCastDurationTicks() { return 20; }

    // ── Turn-based combat values ──

    @Override public double getDefaultBaseDamage() { return 2.4; }
    /**
     * These turn-based defaults are hard-coded here; this class does not read them from config
     * itself.
     */
    @Override public double getDefaultRatioPercent() { return 20.0; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.025; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.025; }

    /**
     * Same value as the turn-based base damage.
     */
    @Override public double getDefaultStandaloneBaseDamage() { return 2.4; }
    /**
     * Older defaults for these keys, which differ from the current ones: cooldown 600 versus 500,
     * health 30 versus 40, lifetime 600 versus unlimited 0. This class only returns the map.
     */
    @Override public Map<String, Double> getLegacyDefaultValues() {
        return Map.of(
                "base_damage", 3.0,
                "ratio_percent", 25.0,
                "standalone_base_damage", 3.0,
                "cooldown_ticks", 600.0,
                "turret_lifetime_ticks", 600.0,
                "turret_health_percent", 30.0);
    }
    @Override public boolean isDefaultPhysical() { return false; }
    @Override public double getDefaultXpMultiplier() { return 0.1; }
    /**
     * The default throw distance in blocks; getDescriptionArgs shows it through
     * getProjectileRange.
     */
    @Override public double getDefaultProjectileRange() { return 8.0; }
    @Override public String getDefaultCastAnimation() { return "cast_toss"; }

    /**
     * Each key written here must match the string its getter reads; a mismatch makes the getter
     * silently fall back to the constant.
     */
    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("max_charges", DEFAULT_MAX_CHARGES);
        entry.addProperty("initial_charges", DEFAULT_INITIAL_CHARGES);
        entry.addProperty("throw_arc_height_blocks", DEFAULT_ARC_HEIGHT);
        entry.addProperty("throw_arc_height_per_block", DEFAULT_ARC_PER_BLOCK);
        entry.addProperty("max_active_turrets", DEFAULT_MAX_ACTIVE);
        // Written as 0, which getTurretLifetimeTicks treats as unlimited.
        entry.addProperty("turret_lifetime_ticks", DEFAULT_LIFETIME_TICKS);
        entry.addProperty("turret_health_percent", DEFAULT_HEALTH_PERCENT);
        entry.addProperty("turret_sleep_distance_blocks", DEFAULT_SLEEP_DISTANCE);
        entry.addProperty("turret_fold_distance_blocks", DEFAULT_FOLD_DISTANCE);
        entry.addProperty("turret_stats_percent", DEFAULT_STATS_PERCENT);
        entry.addProperty("turret_range_blocks", DEFAULT_TURRET_RANGE);
        entry.addProperty("standalone_shot_interval_ticks", DEFAULT_STANDALONE_INTERVAL);
        entry.addProperty("min_shot_interval_ticks", DEFAULT_MIN_SHOT_INTERVAL);
        entry.addProperty("bolt_speed_blocks_per_tick", DEFAULT_BOLT_SPEED);
        entry.addProperty("pulls_aggro", DEFAULT_PULLS_AGGRO);
    }

    // ── Turret charges ──

    @Override
    public int getMaxCharges(int spellLevel) {
        // spellLevel is ignored; a configured 0 or a negative value still yields one charge.
        return Math.max(1, JsonConfigManager.getSpellInt(ID, "max_charges", DEFAULT_MAX_CHARGES));
    }

    @Override
    public int getInitialCharges(int spellLevel) {
        // Negative values become 0; this value is not compared with max_charges here.
        return Math.max(0, JsonConfigManager.getSpellInt(ID, "initial_charges", DEFAULT_INITIAL_CHARGES));
    }

    /**
     * Held-object id, equal to the spell id string.
     */
    @Override public String getCastHeldObject() { return "machitexch_turret"; }

    /**
     * Throw arc height: a base height plus a per-block increase over the throw distance.
     */
    public double getThrowArcHeight(double distanceBlocks) {
        // The base is floored at 0.1 so the throw always has some arc; the per-block term cannot
        // be negative.
        double base = Math.max(0.1, JsonConfigManager.getSpellDouble(ID, "throw_arc_height_blocks", DEFAULT_ARC_HEIGHT));
        double perBlock = Math.max(0.0, JsonConfigManager.getSpellDouble(ID, "throw_arc_height_per_block", DEFAULT_ARC_PER_BLOCK));
        // A negative distance counts as 0, so the height never drops below the base.
        return base + perBlock * Math.max(0.0, distanceBlocks);
    }

    /** Counts the extra-turret milestones reached at the given spell level. */
    public int countExtraTurretMilestones(int spellLevel) {
        // Counts every milestone at or below spellLevel whose effect is extra_turret. With the
        // default milestones, level 15 gives 1 and level 20 gives 2.
        int extra = 0;
        for (var milestone : getMilestones().entrySet()) {
            if (milestone.getKey() <= spellLevel && MILESTONE_EXTRA_TURRET.equals(milestone.getValue())) extra++;
        }
        return extra;
    }

    /** Cap on active turrets, including milestone bonuses. */
    public int getMaxActiveTurrets(int spellLevel) {
        // The configured cap is floored at 1 before milestone bonuses are added, so the default 1
        // becomes 3 at level 20.
        int base = Math.max(1, JsonConfigManager.getSpellInt(ID, "max_active_turrets", DEFAULT_MAX_ACTIVE));
        return base + countExtraTurretMilestones(spellLevel);
    }

    /** Turret lifetime in ticks. {@code <= 0} means unlimited; otherwise at least 20. */
    public int getTurretLifetimeTicks() {
        int configured = JsonConfigManager.getSpellInt(ID, "turret_lifetime_ticks", DEFAULT_LIFETIME_TICKS);
        // A value of 0 or below maps to 0, meaning unlimited; positive values under 20 rise to 20,
        // so 5 becomes 20 while 600 stays 600.
        if (configured <= 0) return 0;
        return Math.max(20, configured);
    }

    /** Sleep distance in blocks, at least 2. */
    public double getTurretSleepDistance() {
        // Floored at 2 blocks.
        return Math.max(2.0, JsonConfigManager.getSpellDouble(ID, "turret_sleep_distance_blocks", DEFAULT_SLEEP_DISTANCE));
    }

    /** Fold distance in blocks, never below the sleep distance. */
    public double getTurretFoldDistance() {
        // Uses the already clamped sleep distance as its floor, so a configured fold of 10 with
        // the default sleep distance yields 24.
        return Math.max(getTurretSleepDistance(), JsonConfigManager.getSpellDouble(ID, "turret_fold_distance_blocks", DEFAULT_FOLD_DISTANCE));
    }

    private Component lifetimeText() {
        int ticks = getTurretLifetimeTicks();
        // An unlimited lifetime shows its own key; otherwise ticks are shown as seconds at 20 per
        // second, so 600 ticks shows "30".
        if (ticks <= 0) return Component.m_237115_("spell.aylelrpgspells.machitexch_turret.lifetime.unlimited");
        return Component.m_237110_("spell.aylelrpgspells.machitexch_turret.lifetime.seconds", fmt(ticks / 20.0));
    }

    /** Turret health fraction, at least 0.01. */
    public double getTurretHealthFraction() {
        // Anything under 1% is raised to 0.01, so the fraction is never zero.
        return Math.max(0.01, JsonConfigManager.getSpellDouble(ID, "turret_health_percent", DEFAULT_HEALTH_PERCENT) / 100.0);
    }

    /** Turret stats fraction, never negative. */
    public double getTurretStatsFraction() {
        // Negative percents clamp to 0; there is no upper bound.
        return Math.max(0.0, JsonConfigManager.getSpellDouble(ID, "turret_stats_percent", DEFAULT_STATS_PERCENT) / 100.0);
    }

    /** Turret weapon engagement range in blocks. */
    public double getTurretRange() {
        // Floored at 2 blocks.
        return Math.max(2.0, JsonConfigManager.getSpellDouble(ID, "turret_range_blocks", DEFAULT_TURRET_RANGE));
    }

    /** Standalone shot interval in ticks. */
    public int getStandaloneShotIntervalTicks() {
        // The floor of 1 keeps the interval positive even if config holds 0.
        return Math.max(1, JsonConfigManager.getSpellInt(ID, "standalone_shot_interval_ticks", DEFAULT_STANDALONE_INTERVAL));
    }

    /** Minimum ticks between shots. */
    public int getMinShotIntervalTicks() {
        return Math.max(1, JsonConfigManager.getSpellInt(ID, "min_shot_interval_ticks", DEFAULT_MIN_SHOT_INTERVAL));
    }

    public double getBoltSpeed() {
        // Floored at 0.2 blocks per tick.
        return Math.max(0.2, JsonConfigManager.getSpellDouble(ID, "bolt_speed_blocks_per_tick", DEFAULT_BOLT_SPEED));
    }

    /** Whether the turret pulls aggro. */
    public boolean pullsAggro() {
        // Read as-is, with no clamping.
        return JsonConfigManager.getSpellBoolean(ID, "pulls_aggro", DEFAULT_PULLS_AGGRO);
    }

    // ── Level milestones ──

    /**
     * One extra turret at levels 10 and 20.
     */
    @Override
    public JsonObject getDefaultMilestones() {
        // Keys are level numbers written as strings; each entry with the extra_turret effect adds
        // one turret in countExtraTurretMilestones.
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", MILESTONE_EXTRA_TURRET);
        milestones.addProperty("20", MILESTONE_EXTRA_TURRET);
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        // Only extra_turret has a spell-specific key; any other effect id uses the interface
        // default.
        if (MILESTONE_EXTRA_TURRET.equals(effectId)) {
            return Component.m_237115_("spell.aylelrpgspells." + ID + ".milestone." + MILESTONE_EXTRA_TURRET);
        }
        return ISpellDefinition.super.getMilestoneDescription(effectId);
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // Six lines in a fixed order, and each line's argument order must match its lang
        // placeholders. For example, the charges line gets max charges and cooldown seconds (500
        // ticks shows "25").
        return List.of(
                Component.m_237110_("spell.aylelrpgspells." + ID + ".grimoire.charges",
                        getMaxCharges(spellLevel), fmt(getCooldownTicks() / 20.0)),
                Component.m_237110_("spell.aylelrpgspells." + ID + ".grimoire.ground",
                        lifetimeText(), getMaxActiveTurrets(spellLevel)),
                Component.m_237110_("spell.aylelrpgspells." + ID + ".grimoire.owner_range",
                        fmt(getTurretSleepDistance()), fmt(getTurretFoldDistance())),
                Component.m_237110_("spell.aylelrpgspells." + ID + ".grimoire.health",
                        fmt(getTurretHealthFraction() * 100.0)),
                Component.m_237110_("spell.aylelrpgspells." + ID + ".grimoire.fire", fmt(getTurretRange())),
                Component.m_237115_("spell.aylelrpgspells." + ID + ".grimoire.visible"));
    }

    /** {@link #getDescriptionArgs(int)} at spell level 1. */
    @Override public Object[] getDescriptionArgs() { return getDescriptionArgs(1); }

    /** Whole numbers without decimals, others with one decimal. */
    private static String fmt(double value) {
        // Values equal to their floor print without decimals (25.0 shows "25"); others print with
        // one decimal (2.5 shows "2.5"). Locale.ROOT keeps a dot as the separator whatever the
        // server locale.
        return value == Math.floor(value) ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.1f", value);
    }
    /**
     * Argument order is throw range at this level, turret range, lifetime text, health percent,
     * sleep distance, fold distance; the desc key's placeholders index into this order.
     */
    @Override public Object[] getDescriptionArgs(int spellLevel) {
        return new Object[]{
                fmt(getProjectileRange(spellLevel)),
                fmt(getTurretRange()),
                lifetimeText(),
                fmt(getTurretHealthFraction() * 100.0),
                fmt(getTurretSleepDistance()),
                fmt(getTurretFoldDistance())
        };
    }

    // ── Cast and effects ──

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        Level level = player.m_9236_();
        // Everything below runs only when this level check is false, so the packet and the deploy
        // happen only past it.
        if (level.m_5776_()) return;
        double originX = player.m_20185_();
        // Effect origin is raised 0.2 blocks above the player's position.
        double originY = player.m_20186_() + 0.2;
        double originZ = player.m_20189_();
        // Sends the packet to players within 64 blocks of the origin in the same dimension, before
        // the turret is deployed.
        ModNetwork.CHANNEL.send(
                PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        originX, originY, originZ, 64.0, level.m_46472_())),
                new SpellCastEffectPacket(ID, originX, originY, originZ));
        // Passes this definition so the entity reads its tuning from the getters; spellLevel feeds
        // the milestone-based turret cap.
        MachitexchTurretEntity.deploy(player, this, spellLevel);
    }

    /**
     * Dust colors are RGB components from 0 to 1 plus a particle scale; lilac is drawn smaller
     * (0.7) than violet (1.0).
     */
    public static final DustParticleOptions MANA_VIOLET =
            new DustParticleOptions(new Vector3f(0.64f, 0.30f, 1.0f), 1.0f);
    public static final DustParticleOptions MANA_LILAC =
            new DustParticleOptions(new Vector3f(0.9f, 0.75f, 1.0f), 0.7f);
    public static final DustParticleOptions BRASS =
            new DustParticleOptions(new Vector3f(0.85f, 0.65f, 0.25f), 0.8f);

    @Override public SoundEvent getCastSound() { return SoundEvents.f_11841_; }
    @Override public float getCastSoundVolume() { return 0.9f; }
    @Override public float getCastSoundPitch() { return 1.3f; }

    /**
     * Spawns 10 particles on a ring of random radius from 0.3 to 0.8 around the point, 0.4 above
     * it, drifting upward at 0.03. When i is 0, 3, 6 or 9 the particle is brass (4 of 10); the
     * rest are violet.
     */
    @Override
    public void spawnCastParticles(Level level, double x, double y, double z) {
        for (int i = 0; i < 10; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            double radius = 0.3 + level.f_46441_.m_188500_() * 0.5;
            level.m_7106_(i % 3 == 0 ? BRASS : MANA_VIOLET,
                    x + Math.cos(angle) * radius, y + 0.4, z + Math.sin(angle) * radius,
                    0.0, 0.03, 0.0);
        }
    }

    @Override
    public void spawnImpactParticles(Level level, double x, double y, double z) {
        // Plays the impact sound at the point before the particle burst.
        level.m_7785_(x, y, z, SoundEvents.f_144245_, SoundSource.PLAYERS, 0.8f, 1.4f, false);
        // Spawns 10 particles bursting outward at a random angle, with horizontal speed from 0.05
        // to 0.17 and upward speed from 0.02 to 0.10; every third one is lilac.
        for (int i = 0; i < 10; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            double speed = 0.05 + level.f_46441_.m_188500_() * 0.12;
            level.m_7106_(i % 3 == 0 ? MANA_LILAC : MANA_VIOLET, x, y, z,
                    Math.cos(angle) * speed, 0.02 + level.f_46441_.m_188500_() * 0.08, Math.sin(angle) * speed);
        }
        // Adds one motionless particle at the center of the burst.
        level.m_7106_(ParticleTypes.f_123808_, x, y, z, 0.0, 0.0, 0.0);
    }

    @Override public List<String> getExtraTooltipLines() {
        return List.of("spell.aylelrpgspells." + ID + ".tooltip.classes");
    }
    @Override public ResourceLocation getIconTexture() {
        // Resolves to textures/spells/machitexch_turret.png in the aylelrpgspells namespace.
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/spells/" + ID + ".png");
    }
    @Override public List<String> getAllowedCardIds() { return ALLOWED_CARD_IDS; }
}
