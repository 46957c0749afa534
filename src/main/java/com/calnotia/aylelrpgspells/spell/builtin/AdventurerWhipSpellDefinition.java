/*
 * Defines the adventurer_whip spell as a single shared instance. Cost, cooldown and every whip
 * tuning value are read from the JSON spell config through JsonConfigManager on each call, with
 * the constants below as fallbacks, and addSpecificConfigDefaults writes those same fallbacks into
 * a config entry. Most getters clamp the value they read to a floor or a range, so an out-of-range
 * config entry is bounded before use. By default the grab milestone at level 10 adds range and
 * turns on key-release reporting, and disarm follows at level 20. onCastComplete builds an
 * AdventurerWhipEntity, aims it from the right hand, sends a cast-effect packet to players within
 * 64 blocks and adds the entity to the level.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.entity.AdventurerWhipEntity;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellCastEffectPacket;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * {@code adventurer_whip} — physical whip spell; costs mana, hunger and endurance,
 * with its tuning values read from the JSON spell config.
 */
public class AdventurerWhipSpellDefinition implements ISpellDefinition {

    /**
     * The private constructor makes this the only instance, and onCastComplete reads the cast time
     * through it.
     */
    public static final AdventurerWhipSpellDefinition INSTANCE = new AdventurerWhipSpellDefinition();
    /**
     * Used as the config section key in every JsonConfigManager lookup and as the spell id in the
     * cast-effect packet.
     */
    public static final String ID = "adventurer_whip";

    /** Card ids allowed to use this spell. */
    public static final List<String> ALLOWED_CARD_IDS = List.of("adventurer");

    private AdventurerWhipSpellDefinition() {}

    /**
     * These are the fallbacks used when a config key is missing, and addSpecificConfigDefaults
     * also writes each one, so a value changed here changes in both places.
     */
    private static final double DEFAULT_WHIP_SPEED  = 3.0;   // blocks/tick
    private static final double DEFAULT_MISS_COOLDOWN = 50.0; // percent
    private static final double DEFAULT_PULL_SPEED    = 0.9;  // blocks/tick
    private static final int    DEFAULT_PULL_MAX_TICKS  = 25;
    private static final double DEFAULT_PULL_STOP       = 1.0;
    private static final double DEFAULT_CLIMB_SPEED    = 1.0;  // blocks/tick
    private static final int    DEFAULT_CLIMB_MAX_TICKS = 35;
    private static final double DEFAULT_CLIMB_HOP       = 0.6;
    private static final int    DEFAULT_DISARM_TICKS    = 40;
    private static final double DEFAULT_DISARM_PERCENT  = 50.0;
    private static final int    DEFAULT_GRAB_HOLD_TICKS  = 80;
    private static final int    DEFAULT_GRAB_LIFT_TICKS  = 10;
    private static final int    DEFAULT_GRAB_SWING_TICKS = 4;
    private static final double DEFAULT_GRAB_THROW_SPEED = 1.6;   // blocks/tick
    private static final double DEFAULT_GRAB_THROW_LIFT  = 10.0;  // degrees
    private static final double DEFAULT_GRAB_RATIO_MIN   = 60.0;
    private static final double DEFAULT_GRAB_RATIO_MAX   = 84.0;
    private static final double DEFAULT_GRAB_STANDALONE  = 4.8;
    private static final int    DEFAULT_GRAB_PROTECTION = 200;
    private static final double DEFAULT_GRAB_RANGE_BONUS = 5.0; // blocks added to range at Grab
    private static final double DEFAULT_ITEM_GATHER      = 1.5; // item gather radius (blocks)

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return "spell.aylelrpgspells.adventurer_whip.name"; }
    @Override public String getDescriptionKey() { return "spell.aylelrpgspells.adventurer_whip.desc"; }
    @Override public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells.adventurer_whip.grimoire_desc"; }
    @Override public SpellElementType getElement() { return SpellElementType.PHYSIQUE; }
    @Override public Item getSpellItem() { return ModItems.ADVENTURER_WHIP_BOOK.get(); }
    @Override public int getRequiredLevel() { return 1; }

    @Override public boolean usesEndurance() { return true; }

    /**
     * Looked up on each call, with 15 as the fallback; the hunger cost and cooldown below work the
     * same way, with fallbacks of 2 and 160 ticks.
     */
    @Override public int getManaCost() {
        return JsonConfigManager.getSpellInt(ID, "mana_cost", 15);
    }

    @Override public int getHungerCost() {
        return JsonConfigManager.getSpellInt(ID, "hunger_cost", 2);
    }

    @Override public int getCooldownTicks() {
        return JsonConfigManager.getSpellInt(ID, "cooldown_ticks", 160);
    }

    @Override public int getCastDurationTicks() { return 5; }
    @Override public double getDefaultBaseDamage() { return 5.28; }
    @Override public double getDefaultRatioPercent() { return 52.8; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.1; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.1; }
    @Override public double getDefaultStandaloneBaseDamage() { return 3.17; }
    /** Legacy default values. */
    @Override public Map<String, Double> getLegacyDefaultValues() {
        // Each legacy value is 1.25 times the current default: 5.28 × 1.25 = 6.6, 52.8 × 1.25 =
        // 66, and 3.17 × 1.25 ≈ 3.96.
        return Map.of("base_damage", 6.6, "ratio_percent", 66.0, "standalone_base_damage", 3.96);
    }
    @Override public boolean isDefaultPhysical() { return true; }
    /**
     * This is the base range; getProjectileRange adds the grab bonus on top of what the interface
     * default derives from it.
     */
    @Override public double getDefaultProjectileRange() { return 18.0; }
    @Override public String getDefaultCastAnimation() { return "cast_whip"; }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // The keys written here must match the keys the getters read. The values are stored
        // unclamped because each getter applies its own bounds. block_blacklist starts empty,
        // which makes isBlacklisted return false at once.
        entry.addProperty("whip_speed_blocks_per_tick", DEFAULT_WHIP_SPEED);
        entry.addProperty("miss_cooldown_percent", DEFAULT_MISS_COOLDOWN);
        entry.addProperty("pull_speed_blocks_per_tick", DEFAULT_PULL_SPEED);
        entry.addProperty("pull_max_ticks", DEFAULT_PULL_MAX_TICKS);
        entry.addProperty("pull_stop_distance_blocks", DEFAULT_PULL_STOP);
        entry.addProperty("pull_bosses", false);
        entry.addProperty("climb_speed_blocks_per_tick", DEFAULT_CLIMB_SPEED);
        entry.addProperty("climb_max_ticks", DEFAULT_CLIMB_MAX_TICKS);
        entry.addProperty("climb_hop_strength", DEFAULT_CLIMB_HOP);
        entry.add("block_blacklist", new JsonArray());
        entry.addProperty("disarm_duration_ticks", DEFAULT_DISARM_TICKS);
        entry.addProperty("disarm_damage_reduction_percent", DEFAULT_DISARM_PERCENT);
        entry.addProperty("grab_hold_ticks", DEFAULT_GRAB_HOLD_TICKS);
        entry.addProperty("grab_lift_ticks", DEFAULT_GRAB_LIFT_TICKS);
        entry.addProperty("grab_swing_ticks", DEFAULT_GRAB_SWING_TICKS);
        entry.addProperty("grab_throw_speed_blocks_per_tick", DEFAULT_GRAB_THROW_SPEED);
        entry.addProperty("grab_throw_lift_degrees", DEFAULT_GRAB_THROW_LIFT);
        entry.addProperty("grab_throw_ratio_min", DEFAULT_GRAB_RATIO_MIN);
        entry.addProperty("grab_throw_ratio_max", DEFAULT_GRAB_RATIO_MAX);
        entry.addProperty("grab_throw_standalone_damage", DEFAULT_GRAB_STANDALONE);
        entry.addProperty("grab_protection_ticks", DEFAULT_GRAB_PROTECTION);
        entry.addProperty("grab_range_bonus_blocks", DEFAULT_GRAB_RANGE_BONUS);
        entry.addProperty("item_gather_radius_blocks", DEFAULT_ITEM_GATHER);
        entry.addProperty("hold_animation", "hold_bundle");
    }

    /** Range granted at the Grab milestone (added in getProjectileRange). */
    public double getGrabRangeBonus() {
        // The floor at 0 keeps a negative config value from shrinking the range below the base.
        return Math.max(0.0, JsonConfigManager.getSpellDouble(ID, "grab_range_bonus_blocks", DEFAULT_GRAB_RANGE_BONUS));
    }

    /** Item gather radius in blocks, clamped to 0..4. */
    public double getItemGatherRadius() {
        // A config value of 6 yields 4, and -1 yields 0.
        return Math.max(0.0, Math.min(4.0, JsonConfigManager.getSpellDouble(ID, "item_gather_radius_blocks", DEFAULT_ITEM_GATHER)));
    }

    @Override
    public double getProjectileRange(int spellLevel) {
        double range = ISpellDefinition.super.getProjectileRange(spellLevel);
        // The bonus applies only when the base range is positive and the grab milestone is reached
        // at this level; for example, a base of 18 becomes 18 + 5 = 23 with the default bonus.
        if (range > 0 && hasMilestone("grab", spellLevel)) range += getGrabRangeBonus();
        return range;
    }

    /** Max hold duration for the Grab augment (ticks). */
    public int getGrabHoldTicks() {
        // The floor of 1 keeps the hold duration nonzero even if the config holds 0 or a negative
        // number.
        return Math.max(1, JsonConfigManager.getSpellInt(ID, "grab_hold_ticks", DEFAULT_GRAB_HOLD_TICKS));
    }

    /** Grab lift duration (ticks, at least 1). */
    public int getGrabLiftTicks() {
        return Math.max(1, JsonConfigManager.getSpellInt(ID, "grab_lift_ticks", DEFAULT_GRAB_LIFT_TICKS));
    }

    /** Grab swing duration (ticks, at least 1). */
    public int getGrabSwingTicks() {
        return Math.max(1, JsonConfigManager.getSpellInt(ID, "grab_swing_ticks", DEFAULT_GRAB_SWING_TICKS));
    }

    /** Grab throw speed (blocks/tick). */
    public double getGrabThrowSpeed() {
        return Math.max(0.1, JsonConfigManager.getSpellDouble(ID, "grab_throw_speed_blocks_per_tick", DEFAULT_GRAB_THROW_SPEED));
    }

    /** Grab throw lift angle (degrees), clamped to -45..60. */
    public double getGrabThrowLiftDegrees() {
        return Math.max(-45.0, Math.min(60.0, JsonConfigManager.getSpellDouble(ID, "grab_throw_lift_degrees", DEFAULT_GRAB_THROW_LIFT)));
    }

    /** Standalone damage of the grab throw. */
    public double getGrabThrowStandaloneDamage() {
        return Math.max(0.0, JsonConfigManager.getSpellDouble(ID, "grab_throw_standalone_damage", DEFAULT_GRAB_STANDALONE));
    }

    /** Grab protection duration (ticks). */
    public int getGrabProtectionTicks() {
        return Math.max(0, JsonConfigManager.getSpellInt(ID, "grab_protection_ticks", DEFAULT_GRAB_PROTECTION));
    }

    /** Throw ability-ratio band (%): from the shortest hold to the full hold. */
    public double getGrabThrowRatioMin() {
        return Math.max(0.0, JsonConfigManager.getSpellDouble(ID, "grab_throw_ratio_min", DEFAULT_GRAB_RATIO_MIN));
    }

    /**
     * Like the minimum, this is only floored at 0, so the two bounds are not checked against each
     * other.
     */
    public double getGrabThrowRatioMax() {
        return Math.max(0.0, JsonConfigManager.getSpellDouble(ID, "grab_throw_ratio_max", DEFAULT_GRAB_RATIO_MAX));
    }

    /**
     * Throw ability ratio % for a held fraction (0..1 of the hold duration): linear
     * ratio-min → ratio-max interpolation, plus the spell's per-level ratio scaling.
     */
    public double getGrabThrowRatioPercent(int spellLevel, double heldFraction) {
        // The held fraction is clamped first, so early or overlong holds stay inside the band.
        // With the defaults at level 12 and 75 % held, the band part is 60 + (84 − 60) × 0.75 =
        // 78, and 11 × getRatioPercentPerLevel() is added to it. Level 1 or lower adds nothing
        // because of the max(0, …).
        double f = Math.max(0.0, Math.min(1.0, heldFraction));
        double min = getGrabThrowRatioMin();
        return min + (getGrabThrowRatioMax() - min) * f
                + Math.max(0, spellLevel - 1) * getRatioPercentPerLevel();
    }

    /** Key release is reported once the Grab milestone is reached. */
    @Override
    public boolean reportsKeyRelease(int spellLevel) {
        // Below the grab milestone this returns false, so no key-release report is requested for
        // lower levels.
        return hasMilestone("grab", spellLevel);
    }

    /** Held-channel animation during the hold (JSON-tunable, defaults to "hold_bundle"). */
    @Override
    public String getChannelAnimation() {
        return JsonConfigManager.getSpellString(ID, "hold_animation", "hold_bundle");
    }

    /** Whip travel speed in blocks/tick. */
    public float getWhipSpeed() {
        // The value is floored at 0.2 blocks/tick and narrowed to float because onCastComplete
        // passes it as the launch speed.
        return (float) Math.max(0.2, JsonConfigManager.getSpellDouble(ID, "whip_speed_blocks_per_tick", DEFAULT_WHIP_SPEED));
    }

    /** Miss cooldown percent, clamped to 0..100. */
    public double getMissCooldownPercent() {
        return Math.max(0.0, Math.min(100.0, JsonConfigManager.getSpellDouble(ID, "miss_cooldown_percent", DEFAULT_MISS_COOLDOWN)));
    }

    public double getPullSpeed() {
        // The pull speed is floored at 0.1, the pull duration below is at least 1 tick, and the
        // stop distance is at least 0.
        return Math.max(0.1, JsonConfigManager.getSpellDouble(ID, "pull_speed_blocks_per_tick", DEFAULT_PULL_SPEED));
    }

    public int getPullMaxTicks() {
        return Math.max(1, JsonConfigManager.getSpellInt(ID, "pull_max_ticks", DEFAULT_PULL_MAX_TICKS));
    }

    public double getPullStopDistance() {
        return Math.max(0.0, JsonConfigManager.getSpellDouble(ID, "pull_stop_distance_blocks", DEFAULT_PULL_STOP));
    }

    /** Whether bosses can be pulled. Default off. */
    public boolean pullsBosses() {
        // Parsed from its string form, so any value other than a case-insensitive "true" counts as
        // false.
        return Boolean.parseBoolean(JsonConfigManager.getSpellString(ID, "pull_bosses", "false"));
    }

    public double getClimbSpeed() {
        // Climb speed and duration have the same floors as the pull values, and the hop strength
        // is at least 0.
        return Math.max(0.1, JsonConfigManager.getSpellDouble(ID, "climb_speed_blocks_per_tick", DEFAULT_CLIMB_SPEED));
    }

    public int getClimbMaxTicks() {
        return Math.max(1, JsonConfigManager.getSpellInt(ID, "climb_max_ticks", DEFAULT_CLIMB_MAX_TICKS));
    }

    /** Climb hop strength. */
    public double getClimbHopStrength() {
        return Math.max(0.0, JsonConfigManager.getSpellDouble(ID, "climb_hop_strength", DEFAULT_CLIMB_HOP));
    }

    public int getDisarmDurationTicks() {
        // The duration may be 0, and the damage reduction is clamped to 0..100, so a config value
        // of 150 reads as 100.
        return Math.max(0, JsonConfigManager.getSpellInt(ID, "disarm_duration_ticks", DEFAULT_DISARM_TICKS));
    }

    public double getDisarmDamageReductionPercent() {
        return Math.max(0.0, Math.min(100.0, JsonConfigManager.getSpellDouble(ID, "disarm_damage_reduction_percent", DEFAULT_DISARM_PERCENT)));
    }

    /**
     * Whether this block is in the config blacklist. Config list entries are
     * {@code namespace:block_id} or {@code #namespace:tag}; invalid tag entries are ignored.
     */
    public boolean isBlacklisted(BlockState state) {
        // The list is read from config on each call; an empty list returns false before any
        // registry lookup.
        List<String> entries = JsonConfigManager.getSpellStringList(ID, "block_blacklist");
        if (entries.isEmpty()) return false;
        // Entries that are not tags are compared with the full string form of blockId, so an entry
        // must include its namespace, as in "minecraft:stone".
        ResourceLocation blockId = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        for (String entry : entries) {
            if (entry.startsWith("#")) {
                // For entries beginning with "#", the rest of the string is parsed as a tag id,
                // and a null result skips that entry instead of failing.
                ResourceLocation tagId = ResourceLocation.m_135820_(entry.substring(1));
                // The method returns on the first matching entry, so the order of entries does not
                // change the result.
                if (tagId != null && state.m_204336_(TagKey.m_203882_(Registries.f_256747_, tagId))) return true;
            } else if (entry.equals(blockId.toString())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public JsonObject getDefaultMilestones() {
        // The keys are level thresholds written as strings. hasMilestone("grab", …) gates the
        // range bonus and key-release reporting.
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", "grab");
        milestones.addProperty("20", "disarm");
        return milestones;
    }

    /** Legacy default milestones. */
    @Override
    public JsonObject getLegacyDefaultMilestones() {
        // The legacy table has disarm at level 10 and no grab milestone.
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", "disarm");
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        // The arguments follow the translation's order: hold seconds, ratio min, ratio max and
        // range bonus. Ticks are divided by 20, so the default 80-tick hold shows as "4".
        if ("grab".equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.adventurer_whip.milestone.grab",
                    fmt(getGrabHoldTicks() / 20.0), fmt(getGrabThrowRatioMin()), fmt(getGrabThrowRatioMax()),
                    fmt(getGrabRangeBonus()));
        }
        if ("disarm".equals(effectId)) {
            // With the defaults, 40 ticks / 20 shows as "2" seconds and the reduction shows as
            // "50".
            return Component.m_237110_("spell.aylelrpgspells.adventurer_whip.milestone.disarm",
                    fmt(getDisarmDurationTicks() / 20.0), fmt(getDisarmDamageReductionPercent()));
        }
        // Any other effect id falls back to the interface's description.
        return ISpellDefinition.super.getMilestoneDescription(effectId);
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // The first line's key switches on pullsBosses(), and the last line shows the clamped
        // miss-cooldown percent, for example "50".
        return List.of(
                Component.m_237115_("spell.aylelrpgspells.adventurer_whip." + (pullsBosses()
                        ? "grimoire.pull_bosses" : "grimoire.pull")),
                Component.m_237115_("spell.aylelrpgspells.adventurer_whip.grimoire.climb"),
                Component.m_237115_("spell.aylelrpgspells.adventurer_whip.grimoire.items"),
                Component.m_237110_("spell.aylelrpgspells.adventurer_whip.grimoire.miss", fmt(getMissCooldownPercent())));
    }

    @Override
    public Object[] getDescriptionArgs() { return getDescriptionArgs(1); }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // The single argument is the level's range, including the grab bonus once that milestone
        // is reached.
        return new Object[]{ fmt(getProjectileRange(spellLevel)) };
    }

    private static String fmt(double value) {
        // Whole numbers print without a decimal point (4.0 becomes "4"). Other values get one
        // decimal under Locale.ROOT, so the separator is always a dot (3.17 becomes "3.2").
        return value == Math.floor(value) ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.1f", value);
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        Level level = player.m_9236_();
        // When level.m_5776_() is true, the method returns without creating, sending or adding
        // anything.
        if (level.m_5776_()) return;

        // The whip is created before launch so shootFromRightHand can place and aim it and return
        // the start point.
        AdventurerWhipEntity whip = new AdventurerWhipEntity(level, player, spellLevel);
        // The range is computed once so the launch and the sweep line use the same value. The
        // press tick subtracts the cast time from the current game time; for example, game time
        // 1000 with a 5-tick cast time gives 995.
        double range = getProjectileRange(spellLevel);
        // Spawned from the right hand.
        Vec3 start = SpellProjectileLauncher.shootFromRightHand(player, whip, range, getWhipSpeed());
        // Sweep line runs the full cast range plus one block of buffer past the cap.
        whip.setRange(start, range + 1.0);
        // The press moment: current game time minus the cast time.
        whip.setPressTick(level.m_46467_() - INSTANCE.getCastTimeTicks());

        // Fire VFX for nearby players.
        ModNetwork.CHANNEL.send(
                PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        player.m_20185_(), player.m_20188_(), player.m_20189_(), 64.0, level.m_46472_())),
                new SpellCastEffectPacket(ID, player.m_20185_(), player.m_20188_(), player.m_20189_()));

        // The entity is added last, so it enters the level only after its range and press tick are
        // set.
        level.m_7967_(whip);
    }

    @Override
    public SoundEvent getCastSound() { return SoundEvents.f_12317_; }

    @Override public float getCastSoundVolume() { return 0.8f; }
    @Override public float getCastSoundPitch() { return 1.5f; }

    @Override
    public void spawnImpactParticles(Level level, double x, double y, double z) {
        level.m_7785_(x, y, z, SoundEvents.f_12087_, SoundSource.PLAYERS, 1.0f, 1.3f, false);
        level.m_7785_(x, y, z, SoundEvents.f_12316_, SoundSource.PLAYERS, 0.5f, 1.6f, false);
        // Each position is jittered by (r − 0.5) × 0.4 per axis. Each velocity uses (r − 0.5) ×
        // 0.3 on the horizontal axes and r × 0.2 upward, where r is a fresh value from
        // level.f_46441_.
        for (int i = 0; i < 8; i++) {
            level.m_7106_(ParticleTypes.f_123797_,
                    x + (level.f_46441_.m_188500_() - 0.5) * 0.4,
                    y + (level.f_46441_.m_188500_() - 0.5) * 0.4,
                    z + (level.f_46441_.m_188500_() - 0.5) * 0.4,
                    (level.f_46441_.m_188500_() - 0.5) * 0.3,
                    level.f_46441_.m_188500_() * 0.2,
                    (level.f_46441_.m_188500_() - 0.5) * 0.3);
        }
    }

    @Override public List<String> getExtraTooltipLines() {
        // This reuses the same classes tooltip key that the spell's book items return.
        return List.of("spell.aylelrpgspells.adventurer_whip.tooltip.classes");
    }

    @Override
    public ResourceLocation getIconTexture() {
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/spells/adventurer_whip.png");
    }

    @Override
    public List<String> getAllowedCardIds() { return ALLOWED_CARD_IDS; }
}
