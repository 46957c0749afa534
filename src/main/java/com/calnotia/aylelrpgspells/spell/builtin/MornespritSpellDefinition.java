/*
 * Defines the Mornesprit sustained summon as one shared ISpellDefinition whose numbers come from
 * JsonConfigManager, with the DEF_ constants serving both as the written defaults and as
 * fallbacks, each clamped to a floor or range. Values that grow with level add a per-level amount
 * for every level above 1. Casting summons a MornespritEntity and notifies nearby clients. While a
 * spirit is active for the player, pressing the spell dismisses it instead, and the cooldown
 * starts only once that effect ends. The remaining methods build the description, grimoire and
 * tooltip text from the same accessors and supply cast and impact sounds and particles.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.entity.MornespritEntity;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellCastEffectPacket;
import com.calnotia.aylelrpgspells.particle.ModParticles;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonObject;

import java.util.ArrayList;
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
 * Sustained summon: calls a spirit that fights with a share of the
 * caster's stats until dismissed. Pressing the spell again while the
 * spirit is active dismisses it; the cooldown starts when the effect ends.
 *
 * <p><strong>Upkeep</strong>: with the leveling mod loaded, mana per
 * second; without it, hunger on an interval.</p>
 *
 * <h3>Milestones</h3>
 * <ul>
 *   <li>lvl 10: Soul Lantern — magic bolts on their own cooldown and mana cost.</li>
 * </ul>
 */
public class MornespritSpellDefinition implements ISpellDefinition {

    /**
     * The only instance, because the constructor is private.
     */
    public static final MornespritSpellDefinition INSTANCE = new MornespritSpellDefinition();
    public static final String ID = "mornesprit";

    /** Necromancer card only. */
    public static final List<String> ALLOWED_CARD_IDS = List.of("necromancer");

    // --- sword defaults -----------------------------------------------
    private static final double DEF_STATS_PERCENT          = 80.0; // spirit vs master
    /**
     * Added once for each level above 1 (see steps), not once per level.
     */
    private static final double DEF_STATS_PERCENT_PER_LEVEL = 0.5;
    private static final double DEF_SWORD_RATIO_PERCENT    = 69.0;
    private static final double DEF_SWORD_REACH            = 2.5;

    // --- lantern defaults ---------------------------------------------
    private static final double DEF_LANTERN_BASE            = 6.9;
    private static final double DEF_LANTERN_RATIO          = 57.5;
    private static final double DEF_LANTERN_BASE_PER_LEVEL = 0.1;
    private static final double DEF_LANTERN_RATIO_PER_LEVEL = 0.1;
    /**
     * The accessor clamps the bolt count to the range 1 to 6, whatever the config holds.
     */
    private static final int    DEF_LANTERN_BOLTS          = 5;
    private static final int    DEF_LANTERN_COOLDOWN_TICKS = 240;
    private static final double DEF_LANTERN_MANA_COST      = 30.0;
    private static final double DEF_LANTERN_RANGE          = 10.0;
    private static final double DEF_LANTERN_BOLT_SPEED     = 0.55;

    // --- upkeep defaults ----------------------------------------------
    private static final double DEF_UPKEEP_MANA_PER_SECOND = 5.0;
    private static final int    DEF_HUNGER_UPKEEP_INTERVAL = 100;   // 5 s

    // --- misc ---------------------------------------------------------
    private static final double DEF_PVP_DAMAGE_PERCENT     = 100.0;
    private static final double DEF_TELEPORT_DISTANCE      = 24.0;
    private static final int    DEF_AMBIENT_INTERVAL_TICKS = 160;

    private static final String UPKEEP_KEY = "upkeep_mana_per_second";

    @Override public String getId()                  { return ID; }
    @Override public String getNameKey()             { return "spell.aylelrpgspells.mornesprit.name"; }
    @Override public String getDescriptionKey()      { return "spell.aylelrpgspells." + ID + ".desc"; }
    @Override public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells." + ID + ".grimoire_desc"; }
    @Override public SpellElementType getElement()    { return SpellElementType.MORT; }
    @Override public Item getSpellItem()             { return ModItems.MORNESPRIT_BOOK.get(); }
    @Override public int getRequiredLevel()          { return 1; }
    /**
     * These three read the config on every call, so a config change takes effect without
     * rebuilding the definition.
     */
    @Override public int getManaCost()               { return JsonConfigManager.getSpellInt(ID, "mana_cost", 35); }
    @Override public int getHungerCost()             { return JsonConfigManager.getSpellInt(ID, "hunger_cost", 3); }
    @Override public int getCooldownTicks()          { return JsonConfigManager.getSpellInt(ID, "cooldown_ticks", 400); }
    /**
     * Fixed in code, not configurable, unlike the costs above.
     */
    @Override public int getCastDurationTicks()      { return 30; }
    @Override public double getDefaultStandaloneBaseDamage() { return 4.6; }
    @Override public double getDefaultXpMultiplier() { return 0.3; }
    @Override public String getDefaultCastAnimation() { return "cast_summon_undead"; }

    @Override
    public Map<String, Double> getLegacyDefaultValues() {
        // Map.of gives an immutable map; the bolt count appears as 3.0 because every value in the
        // map is a Double.
        return Map.of(
                "standalone_base_damage",   4.0,
                "sword_ratio_percent",      60.0,
                "lantern_base_damage",      6.0,
                "lantern_ratio_percent",    50.0,
                "lantern_bolt_count",       3.0);
    }

    @Override
    public void addSpecificConfigDefaults(JsonObject e) {
        // The key names here must match the keys read by the accessors below; a key that is
        // misspelled in either place falls back silently to its DEF_ constant.
        e.addProperty("stats_percent",                  DEF_STATS_PERCENT);
        e.addProperty("stats_percent_per_level",        DEF_STATS_PERCENT_PER_LEVEL);

        e.addProperty("sword_ratio_percent",            DEF_SWORD_RATIO_PERCENT);
        e.addProperty("sword_reach_blocks",             DEF_SWORD_REACH);

        e.addProperty("lantern_base_damage",            DEF_LANTERN_BASE);
        e.addProperty("lantern_ratio_percent",          DEF_LANTERN_RATIO);
        e.addProperty("lantern_base_damage_per_level",  DEF_LANTERN_BASE_PER_LEVEL);
        e.addProperty("lantern_ratio_percent_per_level", DEF_LANTERN_RATIO_PER_LEVEL);
        e.addProperty("lantern_bolt_count",             DEF_LANTERN_BOLTS);
        e.addProperty("lantern_cooldown_ticks",         DEF_LANTERN_COOLDOWN_TICKS);
        e.addProperty("lantern_mana_cost",              DEF_LANTERN_MANA_COST);
        e.addProperty("lantern_range_blocks",           DEF_LANTERN_RANGE);
        e.addProperty("lantern_bolt_speed_blocks_per_tick", DEF_LANTERN_BOLT_SPEED);

        e.addProperty("upkeep_mana_per_second",         DEF_UPKEEP_MANA_PER_SECOND);
        e.addProperty("upkeep_hunger_interval_ticks",   DEF_HUNGER_UPKEEP_INTERVAL);
        // Off by default, so creative players pay upkeep unless the config enables this.
        e.addProperty("creative_free_upkeep",           false);
        e.addProperty("damage_vs_players_percent",      DEF_PVP_DAMAGE_PERCENT);
        e.addProperty("teleport_distance_blocks",       DEF_TELEPORT_DISTANCE);
        e.addProperty("ambient_sound_interval_ticks",   DEF_AMBIENT_INTERVAL_TICKS);
    }

    // --- config accessors ----------------------------------------------

    private static double d(String key, double def) { return JsonConfigManager.getSpellDouble(ID, key, def); }
    /**
     * Reads an integer config value from this spell's section, or returns the given default when
     * the value is absent.
     */
    private static int i(String key, int def)       { return JsonConfigManager.getSpellInt(ID, key, def); }
    /**
     * The number of growth steps: level 1 gives 0, level 10 gives 9, and zero or negative levels
     * give 0 instead of a negative count.
     */
    private static int steps(int spellLevel)        { return Math.max(0, spellLevel - 1); }

    /**
     * Clamped before dividing by 100; at level 10 with the defaults: (80 + 9 × 0.5) / 100 = 0.845.
     */
    public double getStatsFraction(int spellLevel) {
        return Math.max(0.0, d("stats_percent", DEF_STATS_PERCENT)
                + steps(spellLevel) * d("stats_percent_per_level", DEF_STATS_PERCENT_PER_LEVEL)) / 100.0;
    }
    public double getSwordRatioPercent() {
        return Math.max(0.0, d("sword_ratio_percent", DEF_SWORD_RATIO_PERCENT));
    }
    public double getSwordReach() {
        // A reach below one block is raised to 1.0.
        return Math.max(1.0, d("sword_reach_blocks", DEF_SWORD_REACH));
    }
    /**
     * At level 10 with the defaults: 6.9 + 9 × 0.1 = 7.8.
     */
    public double getLanternBaseDamage(int spellLevel) {
        return Math.max(0.0, d("lantern_base_damage", DEF_LANTERN_BASE)
                + steps(spellLevel) * d("lantern_base_damage_per_level", DEF_LANTERN_BASE_PER_LEVEL));
    }
    /**
     * At level 10 with the defaults: 57.5 + 9 × 0.1 = 58.4.
     */
    public double getLanternRatioPercent(int spellLevel) {
        return Math.max(0.0, d("lantern_ratio_percent", DEF_LANTERN_RATIO)
                + steps(spellLevel) * d("lantern_ratio_percent_per_level", DEF_LANTERN_RATIO_PER_LEVEL));
    }
    public int getLanternBoltCount() {
        // Clamped to the range 1 to 6, so a config value of 10 gives 6 and a value of 0 gives 1.
        return Math.max(1, Math.min(6, i("lantern_bolt_count", DEF_LANTERN_BOLTS)));
    }
    public int getLanternCooldownTicks() {
        // The cooldown is never shorter than 20 ticks.
        return Math.max(20, i("lantern_cooldown_ticks", DEF_LANTERN_COOLDOWN_TICKS));
    }
    public double getLanternManaCost() {
        return Math.max(0.0, d("lantern_mana_cost", DEF_LANTERN_MANA_COST));
    }
    public double getLanternRange() {
        return Math.max(2.0, d("lantern_range_blocks", DEF_LANTERN_RANGE));
    }
    public float getLanternBoltSpeed() {
        // Floored at 0.1 blocks per tick before the narrowing cast to float.
        return (float) Math.max(0.1, d("lantern_bolt_speed_blocks_per_tick", DEF_LANTERN_BOLT_SPEED));
    }
    public double getUpkeepManaPerSecond() {
        return Math.max(0.0, d("upkeep_mana_per_second", DEF_UPKEEP_MANA_PER_SECOND));
    }
    public boolean isCreativeFreeUpkeep() {
        return JsonConfigManager.getSpellBoolean(ID, "creative_free_upkeep", false);
    }
    public int getHungerUpkeepInterval() {
        return Math.max(20, i("upkeep_hunger_interval_ticks", DEF_HUNGER_UPKEEP_INTERVAL));
    }
    public double getPvpDamageFactor() {
        // Turns the percentage into a multiplier: 100 gives 1.0, 50 gives 0.5, and negative values
        // give 0.
        return Math.max(0.0, d("damage_vs_players_percent", DEF_PVP_DAMAGE_PERCENT)) / 100.0;
    }
    public double getTeleportDistance() {
        // A distance below 8 blocks is raised to 8.
        return Math.max(8.0, d("teleport_distance_blocks", DEF_TELEPORT_DISTANCE));
    }
    public int getAmbientIntervalTicks() {
        // The interval is never shorter than 40 ticks.
        return Math.max(40, i("ambient_sound_interval_ticks", DEF_AMBIENT_INTERVAL_TICKS));
    }
    public boolean hasLantern(int spellLevel) {
        // The id must match the string used in getDefaultMilestones and getMilestoneDescription.
        return hasMilestone("soul_lantern", spellLevel);
    }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject m = new JsonObject();
        // With these defaults the lantern unlocks at spell level 10.
        m.addProperty("10", "soul_lantern");
        return m;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if ("soul_lantern".equals(effectId)) {
            // Uses level 1 values, so the milestone text shows base figures rather than the
            // player's current ones; the default cooldown 240 is shown as 12 seconds.
            return Component.m_237110_(
                    "spell.aylelrpgspells.mornesprit.milestone.soul_lantern",
                    getLanternBoltCount(),
                    fmt(getLanternBaseDamage(1)), fmt(getLanternRatioPercent(1)),
                    fmt(getLanternCooldownTicks() / 20.0), fmt(getLanternManaCost()));
        }
        // Any other id falls back to the interface's default description.
        return ISpellDefinition.super.getMilestoneDescription(effectId);
    }

    // --- toggle / casting -----------------------------------------------

    @Override public boolean startsCooldownOnEffectEnd() { return true; }

    @Override
    public boolean isSustainedEffectActive(ServerPlayer player) {
        // Whether the spell counts as active depends only on MornespritEntity's record for this
        // player, not on state held in this definition.
        return MornespritEntity.hasActive(player.m_20148_());
    }

    @Override
    public void onPressWhileEffectActive(ServerPlayer player, int spellLevel) {
        // Pressing again while the spirit is active dismisses it.
        MornespritEntity.dismiss(player.m_20148_());
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        Level level = player.m_9236_();
        if (level.m_5776_()) return;

        // The spirit is summoned before the packet goes out, so clients receive the effect only
        // after the server has made the summon call.
        MornespritEntity.summon(player, this, spellLevel);

        // Sent to clients within 64 blocks of the caster's position in the caster's dimension; the
        // packet carries the spell id and the same position.
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                player.m_20185_(), player.m_20188_(), player.m_20189_(), 64.0,
                level.m_46472_())),
                new SpellCastEffectPacket(ID, player.m_20185_(), player.m_20188_(), player.m_20189_()));
    }

    // --- description / grimoire -----------------------------------------

    @Override
    public Object[] getDescriptionArgs() {
        // The form without a level uses level 1 values.
        return getDescriptionArgs(1);
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // %1 stats %% ; %2 sword ratio %%
        return new Object[] {
                fmt(getStatsFraction(spellLevel) * 100.0),
                fmt(getSwordRatioPercent()),
        };
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // All grimoire line keys share this prefix.
        String k = "spell.aylelrpgspells." + ID + ".grimoire.";
        List<Component> lines = new ArrayList<>();
        // Stats share and its per-level growth.
        lines.add(Component.m_237110_(k + "stats",
                fmt(getStatsFraction(spellLevel) * 100.0),
                fmt(d("stats_percent_per_level", DEF_STATS_PERCENT_PER_LEVEL))));
        // Sword ratio.
        lines.add(Component.m_237110_(k + "sword", fmt(getSwordRatioPercent())));
        // Soul lantern, shown as locked until the milestone is reached.
        lines.add(Component.m_237110_(
                hasLantern(spellLevel) ? k + "lantern" : k + "lantern_locked",
                getLanternBoltCount(),
                fmt(getLanternBaseDamage(spellLevel)), fmt(getLanternRatioPercent(spellLevel)),
                fmt(getLanternCooldownTicks() / 20.0), fmt(getLanternRange()),
                fmt(getLanternManaCost())));
        // Upkeep: mana with the leveling mod, hunger without it.
        if (LevelingBridge.isLoaded()) {
            lines.add(Component.m_237110_(k + "upkeep", fmt(getUpkeepManaPerSecond())));
        } else {
            lines.add(Component.m_237110_(k + "upkeep_hunger", fmt(getHungerUpkeepInterval() / 20.0)));
        }
        return lines;
    }

    private static String fmt(double v) {
        // Whole numbers print with no decimals (12.0 gives "12"), values with one decimal print
        // with one (84.5 gives "84.5"), and all others print with two; Locale.ROOT keeps the
        // decimal separator a dot.
        if (v == Math.rint(v)) return String.valueOf((long) v);
        if ((v * 10.0) == Math.rint(v * 10.0)) return String.format(Locale.ROOT, "%.1f", v);
        return String.format(Locale.ROOT, "%.2f", v);
    }

    // --- juice -----------------------------------------------------------

    @Override public SoundEvent getCastSound()   { return SoundEvents.f_12404_; }
    @Override public float getCastSoundVolume() { return 1.0F; }
    @Override public float getCastSoundPitch()  { return 0.6F; }

    @Override
    public void spawnCastParticles(Level level, double x, double y, double z) {
        // A low ring of particles around the caster.
        for (int i = 0; i < 16; i++) {
            // Sixteen evenly spaced angles place particles on a circle of radius 1.2, 1.4 below
            // the given y, each with a small upward velocity of 0.07.
            double a = Math.PI * 2.0 * i / 16.0;
            level.m_7106_(ParticleTypes.f_123746_,
                    x + Math.cos(a) * 1.2, y - 1.4, z + Math.sin(a) * 1.2, 0, 0.07, 0);
        }
    }

    /**
     * Built once and reused for every impact; the vector holds the colour components and 0.7 is
     * the particle size.
     */
    private static final DustParticleOptions SOUL_EMBER =
            new DustParticleOptions(
                    new Vector3f(0.31F, 0.82F, 0.88F), 0.7F); // teal

    @Override
    public void spawnImpactParticles(Level level, double x, double y, double z) {
        // Skull impact sound, played locally.
        level.m_7785_(x, y, z,
                ModSounds.SKULL_IMPACT.get(),
                SoundSource.PLAYERS,
                0.6F, 1.25F + level.f_46441_.m_188501_() * 0.1F, false);
        // Scattering embers.
        for (int i = 0; i < 8; i++) {
            // Each horizontal velocity subtracts 0.5 from a random draw so the embers scatter in
            // both directions, while the vertical part only scales its draw.
            level.m_7106_(SOUL_EMBER, x, y, z,
                    (level.f_46441_.m_188500_() - 0.5) * 0.3, level.f_46441_.m_188500_() * 0.2,
                    (level.f_46441_.m_188500_() - 0.5) * 0.3);
        }
        // Soul trail wisps.
        for (int i = 0; i < 6; i++) {
            level.m_7106_(ModParticles.SOUL_TRAIL.get(), x, y, z,
                    (level.f_46441_.m_188500_() - 0.5) * 0.25, level.f_46441_.m_188500_() * 0.15,
                    (level.f_46441_.m_188500_() - 0.5) * 0.25);
        }
        // A third, smaller burst uses narrower spreads of 0.15 horizontally and 0.08 vertically.
        for (int i = 0; i < 4; i++) {
            level.m_7106_(ParticleTypes.f_123745_, x, y, z,
                    (level.f_46441_.m_188500_() - 0.5) * 0.15, level.f_46441_.m_188500_() * 0.08,
                    (level.f_46441_.m_188500_() - 0.5) * 0.15);
        }
    }

    @Override
    public List<String> getExtraTooltipLines() {
        // One extra translation key for the tooltip.
        return List.of("spell.aylelrpgspells.mornesprit.tooltip.classes");
    }

    @Override
    public ResourceLocation getIconTexture() {
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells",
                "textures/spells/mornesprit.png");
    }

    @Override
    public List<String> getAllowedCardIds() { return ALLOWED_CARD_IDS; }

    /**
     * Private so that INSTANCE stays the only definition.
     */
    private MornespritSpellDefinition() {}
}
