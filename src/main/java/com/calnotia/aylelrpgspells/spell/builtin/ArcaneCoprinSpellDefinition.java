/*
 * Defines the Arcane Coprin spell as a single shared instance whose tunables are read from
 * JsonConfigManager on every call and clamped, so config edits take effect without rebuilding the
 * object. addSpecificConfigDefaults writes the same keys and default constants that the getters
 * fall back to. When a cast finishes, onCastComplete sends a SpellCastEffectPacket to nearby
 * players and hands the caster, this definition and the level to ArcaneCoprinEntity.plant, which
 * reads the getters here. The grimoire, description and milestone methods turn those values into
 * display arguments through fmt, and the two particle methods draw from one shared spore dust
 * palette.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.entity.ArcaneCoprinEntity;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellCastEffectPacket;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;

/**
 * Arcane Coprin (internal id {@code arcane_coprin}): a thrown mushroom
 * that is planted on the ground as a trap and releases a spore cloud
 * that damages and slows.
 *
 * <p>The planting itself is done by {@code ArcaneCoprinEntity}; this
 * definition holds config, visuals and milestones.</p>
 */
public class ArcaneCoprinSpellDefinition implements ISpellDefinition {

    /**
     * The only instance; the private constructor at the end of the class keeps callers on this
     * reference.
     */
    public static final ArcaneCoprinSpellDefinition INSTANCE = new ArcaneCoprinSpellDefinition();
    public static final String ID = "arcane_coprin";
    public static final List<String> ALLOWED_CARD_IDS = List.of("adventurer");

    // Charges: 3 base; +1 with the extra_charge milestone.
    private static final int DEFAULT_MAX_CHARGES = 3;
    /**
     * Charges a caster starts with, separate from the maximum above.
     */
    private static final int DEFAULT_INITIAL_CHARGES = 1;
    // Arc apex = base + per_block × distance.
    private static final double DEFAULT_ARC_HEIGHT = 0.5;
    /**
     * With the defaults, a 6-block throw peaks at 0.5 + 0.15 × 6 = 1.4 blocks.
     */
    private static final double DEFAULT_ARC_PER_BLOCK = 0.15;
    // Max planted mushrooms per caster at once.
    private static final int DEFAULT_MAX_ACTIVE = 3;
    /**
     * Ticks before a planted mushroom can trigger; the display code elsewhere here counts 20 ticks
     * per second, so this is 1 s.
     */
    private static final int DEFAULT_ARM_TICKS = 20;
    private static final int DEFAULT_LIFETIME_TICKS = 6000; // 300 s
    private static final double DEFAULT_TRIGGER_RADIUS = 0.8;
    private static final int DEFAULT_INFLATE_TICKS = 7;
    private static final int DEFAULT_CLOUD_TICKS = 100;
    private static final int DEFAULT_SPORES_TICKS = 100;
    // Spore damage is per second.
    private static final double DEFAULT_SPORES_PERCENT = 4.8;
    /**
     * Flat spore damage per second, paired with the percentage above.
     */
    private static final double DEFAULT_SPORES_STANDALONE = 0.96;
    private static final double DEFAULT_SLOW_PERCENT = 40.0;
    private static final double DEFAULT_BOSS_SLOW_PERCENT = 20.0;
    /**
     * Extra spore ticks granted by the lingering_spores milestone: 100 + 40 = 140 ticks, shown as
     * 7 s.
     */
    private static final int DEFAULT_LINGERING_BONUS = 40;

    /** Milestone that lengthens the spore phase. */
    public static final String MILESTONE_LINGERING_SPORES = "lingering_spores";

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return "spell.aylelrpgspells.arcane_coprin.name"; }
    @Override public String getDescriptionKey() { return "spell.aylelrpgspells.arcane_coprin.desc"; }
    @Override public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells.arcane_coprin.grimoire_desc"; }
    @Override public SpellElementType getElement() { return SpellElementType.ARCANE; }
    @Override public Item getSpellItem() { return ModItems.ARCANE_COPRIN_BOOK.get(); }
    @Override public int getRequiredLevel() { return 1; }
    /**
     * These three are read on every call with no clamp, so a config value is returned as written;
     * the default 1200-tick cooldown shows as "60" seconds in the grimoire.
     */
    @Override public int getManaCost() { return JsonConfigManager.getSpellInt(ID, "mana_cost", 30); }
    @Override public int getHungerCost() { return JsonConfigManager.getSpellInt(ID, "hunger_cost", 3); }
    @Override public int getCooldownTicks() { return JsonConfigManager.getSpellInt(ID, "cooldown_ticks", 1200); }
    @Override public int getCastDurationTicks() { return 10; }
    @Override public double getDefaultBaseDamage() { return 12.67; }
    @Override public double getDefaultRatioPercent() { return 116.16; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.10; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.10; }
    @Override public double getDefaultStandaloneBaseDamage() { return 10.56; }
    /**
     * Fixed map of older values under the same config keys, all higher than the current defaults
     * (base_damage 15.84 against 12.67, spores 6.0 against 4.8 per second).
     */
    @Override public Map<String, Double> getLegacyDefaultValues() {
        return Map.of(
                "base_damage", 15.84,
                "ratio_percent", 145.2,
                "standalone_base_damage", 13.2,
                "spores_magic_percent_per_second", 6.0,
                "spores_standalone_damage_per_second", 1.2);
    }
    @Override public boolean isDefaultPhysical() { return false; }
    @Override public double getDefaultProjectileRange() { return 6.0; }
    @Override public double getDefaultSplashRadius() { return 3.0; }
    @Override public double getDefaultSplashDamagePercent() { return 100.0; }
    @Override public String getDefaultCastAnimation() { return "cast_toss"; }

    /**
     * Key names here must match the getters' keys exactly, or the getter silently falls back to
     * its constant.
     */
    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("max_charges", DEFAULT_MAX_CHARGES);
        entry.addProperty("initial_charges", DEFAULT_INITIAL_CHARGES);
        entry.addProperty("throw_arc_height_blocks", DEFAULT_ARC_HEIGHT);
        entry.addProperty("throw_arc_height_per_block", DEFAULT_ARC_PER_BLOCK);
        entry.addProperty("max_active_mushrooms", DEFAULT_MAX_ACTIVE);
        entry.addProperty("arm_delay_ticks", DEFAULT_ARM_TICKS);
        entry.addProperty("mushroom_lifetime_ticks", DEFAULT_LIFETIME_TICKS);
        entry.addProperty("trigger_radius_blocks", DEFAULT_TRIGGER_RADIUS);
        entry.addProperty("inflate_ticks", DEFAULT_INFLATE_TICKS);
        entry.addProperty("cloud_duration_ticks", DEFAULT_CLOUD_TICKS);
        entry.addProperty("spores_duration_ticks", DEFAULT_SPORES_TICKS);
        entry.addProperty("spores_magic_percent_per_second", DEFAULT_SPORES_PERCENT);
        entry.addProperty("spores_standalone_damage_per_second", DEFAULT_SPORES_STANDALONE);
        entry.addProperty("slow_percent", DEFAULT_SLOW_PERCENT);
        entry.addProperty("boss_slow_percent", DEFAULT_BOSS_SLOW_PERCENT);
        entry.addProperty("lingering_spores_bonus_ticks", DEFAULT_LINGERING_BONUS);
    }

    // ── Tunables, read from config on every use ──

    @Override public int getMaxCharges(int spellLevel) {
        // The configured value is raised to at least 1 before the milestone bonus, so a config of
        // 0 still gives 1 charge, or 2 with extra_charge; the default 3 becomes 4.
        int base = Math.max(1, JsonConfigManager.getSpellInt(ID, "max_charges", DEFAULT_MAX_CHARGES));
        return base + (hasMilestone("extra_charge", spellLevel) ? 1 : 0);
    }

    /**
     * Arc apex for a throw of the given distance: base + per_block × blocks,
     * both read from config.
     */
    public double getThrowArcHeight(double distanceBlocks) {
        // Base is held at 0.1 or more so even a point-blank throw has an arc, and a negative
        // per-block rate or distance counts as 0.
        double base = Math.max(0.1, JsonConfigManager.getSpellDouble(ID,
                "throw_arc_height_blocks", DEFAULT_ARC_HEIGHT));
        double perBlock = Math.max(0.0, JsonConfigManager.getSpellDouble(ID,
                "throw_arc_height_per_block", DEFAULT_ARC_PER_BLOCK));
        return base + perBlock * Math.max(0.0, distanceBlocks);
    }

    @Override public String getCastHeldObject() { return "arcane_coprin"; }
    @Override public int getInitialCharges(int spellLevel) {
        // Clamped at 0, so a negative config starts the caster with no charges instead of a
        // negative count.
        return Math.max(0, JsonConfigManager.getSpellInt(ID, "initial_charges", DEFAULT_INITIAL_CHARGES));
    }
    public int getMaxActiveMushrooms(int spellLevel) {
        // The extra_charge milestone also raises this cap by one, so the default 3 becomes 4
        // alongside the fourth charge.
        int base = Math.max(1, JsonConfigManager.getSpellInt(ID, "max_active_mushrooms", DEFAULT_MAX_ACTIVE));
        return base + (hasMilestone("extra_charge", spellLevel) ? 1 : 0);
    }
    public int getArmDelayTicks() {
        return Math.max(0, JsonConfigManager.getSpellInt(ID, "arm_delay_ticks", DEFAULT_ARM_TICKS));
    }
    public int getMushroomLifetimeTicks() {
        // Held at 20 ticks or more, so a mushroom lasts at least one second on the ground.
        return Math.max(20, JsonConfigManager.getSpellInt(ID, "mushroom_lifetime_ticks", DEFAULT_LIFETIME_TICKS));
    }
    public double getTriggerRadius() {
        // Floor of 0.25 blocks keeps the trigger area from shrinking to nothing.
        return Math.max(0.25, JsonConfigManager.getSpellDouble(ID, "trigger_radius_blocks", DEFAULT_TRIGGER_RADIUS));
    }
    public int getInflateTicks() {
        // At least 1 tick, so a zero or negative config still gives a one-tick inflate step.
        return Math.max(1, JsonConfigManager.getSpellInt(ID, "inflate_ticks", DEFAULT_INFLATE_TICKS));
    }
    public int getCloudDurationTicks() {
        // Zero is allowed here and in the spore duration below.
        return Math.max(0, JsonConfigManager.getSpellInt(ID, "cloud_duration_ticks", DEFAULT_CLOUD_TICKS));
    }
    public int getSporesDurationTicks() {
        return Math.max(0, JsonConfigManager.getSpellInt(ID, "spores_duration_ticks", DEFAULT_SPORES_TICKS));
    }
    public int getLingeringSporesBonusTicks() {
        return Math.max(0, JsonConfigManager.getSpellInt(ID, "lingering_spores_bonus_ticks", DEFAULT_LINGERING_BONUS));
    }
    // Level-resolved spore duration: the milestone adds the lingering bonus.
    public int getSporesDurationTicks(int spellLevel) {
        // The bonus is added only when the base is positive, so a spore duration of 0 in config
        // stays 0 even with lingering_spores.
        int base = getSporesDurationTicks();
        return base > 0 && hasMilestone(MILESTONE_LINGERING_SPORES, spellLevel)
                ? base + getLingeringSporesBonusTicks()
                : base;
    }
    public double getSporesMagicPercent() {
        return Math.max(0.0, JsonConfigManager.getSpellDouble(ID, "spores_magic_percent_per_second", DEFAULT_SPORES_PERCENT));
    }
    public double getSporesStandaloneDamage() {
        return Math.max(0.0, JsonConfigManager.getSpellDouble(ID, "spores_standalone_damage_per_second", DEFAULT_SPORES_STANDALONE));
    }
    /**
     * Unlike the other tunables, both slow values are returned unclamped.
     */
    public double getSlowPercent() { return JsonConfigManager.getSpellDouble(ID, "slow_percent", DEFAULT_SLOW_PERCENT); }
    public double getBossSlowPercent() { return JsonConfigManager.getSpellDouble(ID, "boss_slow_percent", DEFAULT_BOSS_SLOW_PERCENT); }

    @Override
    public JsonObject getDefaultMilestones() {
        // Keys are spell levels as strings: extra_charge at 10, lingering_spores at 20.
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", "extra_charge");
        milestones.addProperty("20", MILESTONE_LINGERING_SPORES);
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if ("extra_charge".equals(effectId)) {
            // Computed from config plus one rather than through getMaxCharges, which needs a
            // level, so the text always shows the post-milestone counts (4 and 4 by default).
            int charges = Math.max(1, JsonConfigManager.getSpellInt(ID, "max_charges", DEFAULT_MAX_CHARGES)) + 1;
            int active = Math.max(1, JsonConfigManager.getSpellInt(ID, "max_active_mushrooms", DEFAULT_MAX_ACTIVE)) + 1;
            return Component.m_237110_("spell.aylelrpgspells.arcane_coprin.milestone.extra_charge", charges, active);
        }
        if (MILESTONE_LINGERING_SPORES.equals(effectId)) {
            // The bonus is shown in seconds: 40 / 20.0 = 2.0, which fmt prints as "2".
            return Component.m_237110_("spell.aylelrpgspells.arcane_coprin.milestone.lingering_spores",
                    fmt(getLingeringSporesBonusTicks() / 20.0));
        }
        // Any other id goes to the interface's default description.
        return ISpellDefinition.super.getMilestoneDescription(effectId);
    }

    // ── Grimoire integration ──

    @Override public String getSplashDescriptionKey() { return "spell.aylelrpgspells.arcane_coprin.grimoire.zone"; }

    /**
     * Extra grimoire lines: charges and cooldown, ground lifetime and max
     * active mushrooms, spore damage and durations, slow, and a hidden line.
     */
    @Override public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // Argument order must match each translation's placeholders; lifetime is divided by 1200
        // for minutes (6000 → "5") and tick counts by 20 for seconds (cooldown 1200 → "60").
        return List.of(
                Component.m_237110_("spell.aylelrpgspells.arcane_coprin.grimoire.charges",
                        getMaxCharges(spellLevel), fmt(getCooldownTicks() / 20.0)),
                Component.m_237110_("spell.aylelrpgspells.arcane_coprin.grimoire.ground",
                        fmt(getMushroomLifetimeTicks() / 1200.0), getMaxActiveMushrooms(spellLevel)),
                Component.m_237110_("spell.aylelrpgspells.arcane_coprin.grimoire.spores",
                        fmt(getSporesMagicPercent()),
                        fmt(getSporesDurationTicks(spellLevel) / 20.0),
                        fmt(getCloudDurationTicks() / 20.0)),
                Component.m_237110_("spell.aylelrpgspells.arcane_coprin.grimoire.slow",
                        fmt(getSlowPercent()), fmt(getBossSlowPercent())),
                Component.m_237115_("spell.aylelrpgspells.arcane_coprin.grimoire.hidden"));
    }

    /**
     * The level-free form shows the level-1 values.
     */
    @Override public Object[] getDescriptionArgs() { return getDescriptionArgs(1); }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Positions 1–5 feed the description's %1$s–%5$s, so reordering this array changes which
        // number lands where in the text.
        return new Object[]{
                fmt(getProjectileRange(spellLevel)),           // %1$s max throw range
                fmt(getSplashRadius()),                        // %2$s burst radius
                fmt(getCloudDurationTicks() / 20.0),            // %3$s cloud seconds
                fmt(getSporesMagicPercent()),                  // %4$s spore damage per second
                fmt(getSlowPercent())                          // %5$s slow on mobs
        };
    }

    /** {@code 4.8} → {@code "4.8"}, {@code 5.0} → {@code "5"}. */
    private static String fmt(double v) {
        // Whole values print without a decimal through the long cast; others get one decimal with
        // Locale.ROOT, so the separator is always a dot (116.16 → "116.2").
        return v == Math.floor(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.1f", v);
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // Everything after the early return runs only when that level check is false, so the
        // packet and the planting happen once, past the gate.
        Level level = player.m_9236_();
        if (level.m_5776_()) return;
        // Players within 64 blocks of the caster in the same dimension receive the effect packet,
        // positioned 0.2 blocks above the caster's feet to match the packet's coordinates.
        ModNetwork.CHANNEL.send(
                PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        player.m_20185_(), player.m_20186_() + 0.2, player.m_20189_(),
                        64.0, level.m_46472_())),
                new SpellCastEffectPacket(ID, player.m_20185_(), player.m_20186_() + 0.2, player.m_20189_()));
        // Runs after the packet is sent and passes this definition so the entity can read the
        // tunables above.
        ArcaneCoprinEntity.plant(player, this, spellLevel);
    }

    // ── Effects ──

    /** Spore dust palette. */
    public static final net.minecraft.core.particles.DustParticleOptions SPORE_PURPLE =
            new net.minecraft.core.particles.DustParticleOptions(
                    new org.joml.Vector3f(0.61f, 0.36f, 0.90f), 1.4f);
    public static final net.minecraft.core.particles.DustParticleOptions SPORE_DEEP =
            new net.minecraft.core.particles.DustParticleOptions(
                    new org.joml.Vector3f(0.42f, 0.21f, 0.71f), 1.6f);
    public static final net.minecraft.core.particles.DustParticleOptions SPORE_WHITE =
            new net.minecraft.core.particles.DustParticleOptions(
                    new org.joml.Vector3f(0.96f, 0.92f, 1.0f), 0.9f);

    @Override public SoundEvent getCastSound() { return SoundEvents.f_12132_; }
    @Override public float getCastSoundVolume() { return 0.9f; }
    @Override public float getCastSoundPitch() { return 0.8f; }

    /** Dust while casting: purple with every third speck white. */
    @Override
    public void spawnCastParticles(Level level, double x, double y, double z) {
        // Ten specks on a ring 0.3–0.8 blocks from the centre, each drifting up at 0.03; indices
        // 0, 3, 6 and 9 are white, so 4 of 10.
        for (int i = 0; i < 10; i++) {
            double a = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double r = 0.3 + level.f_46441_.m_188500_() * 0.5;
            level.m_7106_(i % 3 == 0 ? SPORE_WHITE : SPORE_PURPLE,
                    x + Math.cos(a) * r, y, z + Math.sin(a) * r,
                    0.0, 0.03, 0.0);
        }
    }

    /**
     * The spore burst at the mushroom: three local sounds, a core flash,
     * a starburst of spore dust and a few soft puffs.
     */
    @Override
    public void spawnImpactParticles(Level level, double x, double y, double z) {
        // Three sounds are played at the burst point, each pitched below normal (0.7, 0.6, 0.8).
        level.m_7785_(x, y, z, SoundEvents.f_12290_, SoundSource.PLAYERS,
                1.4f, 0.7f, false);
        level.m_7785_(x, y, z, SoundEvents.f_144219_, SoundSource.PLAYERS,
                1.4f, 0.6f, false);
        level.m_7785_(x, y, z, SoundEvents.f_144050_, SoundSource.PLAYERS,
                1.0f, 0.8f, false);

        double cy = y + 0.6;   // burst at the mushroom's body, not its feet
        // The core flash.
        level.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123747_,
                x, cy, z, 0.0, 0.0, 0.0);
        // Spore starburst.
        for (int i = 0; i < 70; i++) {
            // Each speck gets a random horizontal heading, an upward share of 0.1–1.0 and a speed
            // of 0.15–0.5, and the upward part is also scaled by speed.
            double a = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double up = 0.10 + level.f_46441_.m_188500_() * 0.9;
            double speed = 0.15 + level.f_46441_.m_188500_() * 0.35;
            // Every fourth index is white (18 of 70), the other even indices deep (17) and the odd
            // ones purple (35).
            var dust = i % 4 == 0 ? SPORE_WHITE
                    : (i % 2 == 0 ? SPORE_DEEP : SPORE_PURPLE);
            level.m_7106_(dust, x, cy, z,
                    Math.cos(a) * speed, up * speed, Math.sin(a) * speed);
        }
        // Soft puffs so the burst feels airy next to the dense dust.
        for (int i = 0; i < 14; i++) {
            // Fourteen puffs spread outward at a fixed horizontal 0.12 and rise at 0.05–0.15.
            double a = level.f_46441_.m_188500_() * Math.PI * 2.0;
            level.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123810_,
                    x, cy, z,
                    Math.cos(a) * 0.12, 0.05 + level.f_46441_.m_188500_() * 0.10, Math.sin(a) * 0.12);
        }
    }

    @Override public List<String> getExtraTooltipLines() {
        // A single translation key for an extra tooltip line.
        return List.of("spell.aylelrpgspells.arcane_coprin.tooltip.classes");
    }

    @Override
    public ResourceLocation getIconTexture() {
        // Icon path under this spell set's namespace, named after the spell id.
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/spells/arcane_coprin.png");
    }

    @Override public List<String> getAllowedCardIds() { return ALLOWED_CARD_IDS; }

    /**
     * Private so that INSTANCE stays the only object.
     */
    private ArcaneCoprinSpellDefinition() { }
}
