/*
 * Defines a bard-only sound spell. When its cast finishes it shields the caster and then fires a
 * locked note projectile. Every tunable value is read from the spell's JSON config entry on each
 * call. addSpecificConfigDefaults seeds those defaults and the read helpers clamp them, so edits
 * to the config apply without rebuilding INSTANCE. Shield size grows with spell level and the
 * bard's max mana and is applied through LevelingBridge when it is loaded; otherwise a flat
 * Absorption effect is used. Either way, a bubble packet goes to everyone tracking the shielded
 * entity. Milestone and grimoire text are built from the same live getters and formatted by fmt.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.entity.WanderingNoteProjectile;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.WanderingNoteShieldBubblePacket;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Vector3f;

public class WanderingNoteSpellDefinition implements ISpellDefinition {
    /**
     * The single shared instance; the constructor is private, so every caller goes through
     * INSTANCE.
     */
    public static final WanderingNoteSpellDefinition INSTANCE = new WanderingNoteSpellDefinition();
    public static final String ID = "wandering_note";

    /**
     * The only card id permitted to use this spell, handed out as is by getAllowedCardIds.
     */
    public static final List<String> ALLOWED_CARD_IDS = List.of("bard");
    /**
     * Source key passed to LevelingBridge.applyShield so that shields from this spell carry one
     * fixed identifier.
     */
    public static final String SHIELD_SOURCE_ID = "aylelrpgspells:wandering_note";

    // Milestone effect ids.
    public static final String MILESTONE_BOUNCE = "bounce";
    /**
     * Both ids are the values stored by getDefaultMilestones and matched by
     * getMilestoneDescription, so the three places must stay in sync.
     */
    public static final String MILESTONE_RESONANCE = "resonance";

    // Defaults used by the config factory and the runtime read helpers.
    private static final double DEFAULT_SPEED = 0.55;
    private static final double DEFAULT_SHIELD_BASE = 10.0;
    private static final double DEFAULT_SHIELD_MANA_PERCENT = 15.0;
    private static final double DEFAULT_SHIELD_BASE_PER_LEVEL = 0.10;
    private static final double DEFAULT_SHIELD_MANA_PCT_PER_LEVEL = 0.10;
    private static final int DEFAULT_SHIELD_DURATION_TICKS = 100;
    private static final double DEFAULT_BOUNCE_RADIUS = 8.0;
    private static final double DEFAULT_BOUNCE_POWER_PERCENT = 50.0;
    private static final double DEFAULT_DISORIENT_CHANCE = 20.0;
    private static final int DEFAULT_DISORIENT_TICKS = 40;
    private static final int DEFAULT_ALLY_SPEED_AMPLIFIER = 0;
    /**
     * Amplifier used only on the standalone path in applyShield, when LevelingBridge is not
     * loaded.
     */
    private static final int STANDALONE_ABSORPTION_AMPLIFIER = 0;

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return "spell.aylelrpgspells.wandering_note.name"; }
    @Override public String getDescriptionKey() { return "spell.aylelrpgspells.wandering_note.desc"; }
    @Override public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells.wandering_note.grimoire_desc"; }
    @Override public SpellElementType getElement() { return SpellElementType.SON; }
    @Override public Item getSpellItem() { return ModItems.WANDERING_NOTE_BOOK.get(); }

    @Override public int getRequiredLevel() { return 1; }
    /**
     * Read from config on every call, falling back to 15 mana, 2 hunger and 160 ticks, which is 8
     * seconds at 20 ticks per second.
     */
    @Override public int getManaCost() { return JsonConfigManager.getSpellInt(ID, "mana_cost", 15); }
    @Override public int getHungerCost() { return JsonConfigManager.getSpellInt(ID, "hunger_cost", 2); }
    @Override public int getCooldownTicks() { return JsonConfigManager.getSpellInt(ID, "cooldown_ticks", 160); }
    /** Short weave before the note leaves. */
    @Override public int getCastDurationTicks() { return 20; }

    @Override public double getDefaultBaseDamage() { return 11.5; }
    @Override public double getDefaultRatioPercent() { return 126.5; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.1; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.1; }
    @Override public double getDefaultStandaloneBaseDamage() { return 5.75; }

    @Override
    public Map<String, Double> getLegacyDefaultValues() {
        // Kept apart from the current defaults; for example the legacy base damage is 10.0, while
        // getDefaultBaseDamage returns 11.5.
        return Map.of("base_damage", 10.0, "ratio_percent", 110.0, "standalone_base_damage", 5.0);
    }

    @Override public double getDefaultProjectileRange() { return 24.0; }
    @Override public String getDefaultCastAnimation() { return "cast_weave"; }
    /** The object held while casting. */
    @Override public String getCastHeldObject() { return "wandering_note"; }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // Only seeds the entry; each read helper below falls back to the same constant when a key
        // is absent.
        entry.addProperty("projectile_speed_blocks_per_tick", DEFAULT_SPEED);
        // The self-shield: flat amount + a slice of the bard's own max mana.
        entry.addProperty("shield_base", DEFAULT_SHIELD_BASE);
        entry.addProperty("shield_max_mana_percent", DEFAULT_SHIELD_MANA_PERCENT);
        entry.addProperty("shield_base_per_level", DEFAULT_SHIELD_BASE_PER_LEVEL);
        entry.addProperty("shield_max_mana_percent_per_level", DEFAULT_SHIELD_MANA_PCT_PER_LEVEL);
        entry.addProperty("shield_duration_ticks", DEFAULT_SHIELD_DURATION_TICKS);
        // Milestone effect tuning.
        entry.addProperty("bounce_radius_blocks", DEFAULT_BOUNCE_RADIUS);
        entry.addProperty("bounce_power_percent", DEFAULT_BOUNCE_POWER_PERCENT);
        entry.addProperty("disorient_chance_percent", DEFAULT_DISORIENT_CHANCE);
        entry.addProperty("disorient_duration_ticks", DEFAULT_DISORIENT_TICKS);
        entry.addProperty("ally_speed_amplifier", DEFAULT_ALLY_SPEED_AMPLIFIER);
    }

    public float getProjectileSpeed() {
        // The 0.05 floor keeps a zero or negative config value from producing a stalled or
        // reversed note.
        return (float) Math.max(0.05, JsonConfigManager.getSpellDouble(ID, "projectile_speed_blocks_per_tick", DEFAULT_SPEED));
    }

    /**
     * Counts levels above the first: level 1 gives 0 and level 5 gives 4; level 0 or below also
     * gives 0, so per-level bonuses never subtract.
     */
    private static int steps(int spellLevel) { return Math.max(0, spellLevel - 1); }

    /** Flat self-shield amount at this spell level. */
    public double getShieldBase(int spellLevel) {
        // With defaults at level 11 this is 10.0 + 10 * 0.10 = 11.0; a negative configured base
        // that outweighs the bonus is clamped to 0.
        return Math.max(0.0, JsonConfigManager.getSpellDouble(ID, "shield_base", DEFAULT_SHIELD_BASE)
                + steps(spellLevel) * getShieldBasePerLevel());
    }

    /** Percent of the bard's max mana converted to shield at this spell level. */
    public double getShieldManaPercent(int spellLevel) {
        // With defaults at level 11 this is 15.0 + 10 * 0.10 = 16.0 percent of max mana.
        return Math.max(0.0, JsonConfigManager.getSpellDouble(ID, "shield_max_mana_percent", DEFAULT_SHIELD_MANA_PERCENT)
                + steps(spellLevel) * getShieldManaPercentPerLevel());
    }

    public double getShieldBasePerLevel() { return Math.max(0.0, JsonConfigManager.getSpellDouble(ID, "shield_base_per_level", DEFAULT_SHIELD_BASE_PER_LEVEL)); }
    public double getShieldManaPercentPerLevel() { return Math.max(0.0, JsonConfigManager.getSpellDouble(ID, "shield_max_mana_percent_per_level", DEFAULT_SHIELD_MANA_PCT_PER_LEVEL)); }
    /**
     * Floor of 1 tick, so a zero or negative config still gives a shield that lasts.
     */
    public int getShieldDurationTicks() { return Math.max(1, JsonConfigManager.getSpellInt(ID, "shield_duration_ticks", DEFAULT_SHIELD_DURATION_TICKS)); }
    public double getBounceRadius() { return Math.max(0.0, JsonConfigManager.getSpellDouble(ID, "bounce_radius_blocks", DEFAULT_BOUNCE_RADIUS)); }
    public double getBouncePowerPercent() { return Math.max(0.0, JsonConfigManager.getSpellDouble(ID, "bounce_power_percent", DEFAULT_BOUNCE_POWER_PERCENT)); }
    /**
     * Clamped to 0-100 because it is used as a percent chance.
     */
    public double getDisorientChancePercent() { return Math.max(0.0, Math.min(100.0, JsonConfigManager.getSpellDouble(ID, "disorient_chance_percent", DEFAULT_DISORIENT_CHANCE))); }
    public int getDisorientDurationTicks() { return Math.max(0, JsonConfigManager.getSpellInt(ID, "disorient_duration_ticks", DEFAULT_DISORIENT_TICKS)); }
    /** Amplifier 0 = Speed I. */
    public int getAllySpeedAmplifier() { return Math.max(0, JsonConfigManager.getSpellInt(ID, "ally_speed_amplifier", DEFAULT_ALLY_SPEED_AMPLIFIER)); }

    /** The shield amount for a cast by {@code bard} at {@code spellLevel} with the given power. */
    public double computeShieldAmount(Player bard, int spellLevel, double powerFactor) {
        // Worked example at level 1 with 200 max mana: 10 + 200 * 15 / 100 = 40, before the
        // multipliers on the next line.
        double amount = getShieldBase(spellLevel) + LevelingBridge.getMaxMana(bard) * getShieldManaPercent(spellLevel) / 100.0;
        // The support power multiplier and powerFactor scale the whole amount; a negative
        // powerFactor yields 0 instead of a negative shield.
        return amount * LevelingBridge.getSupportPowerMultiplier(bard) * Math.max(0.0, powerFactor);
    }

    /**
     * The shield duration for a cast by {@code bard} — the base config value extended through
     * {@link LevelingBridge#extendBeneficialDuration}.
     */
    public int computeShieldDurationTicks(Player bard) {
        // The base value is already at least 1 tick before LevelingBridge extends it.
        return LevelingBridge.extendBeneficialDuration(bard, getShieldDurationTicks());
    }

    /**
     * Applies the shield to {@code target}. Without Leveling an Absorption effect is applied instead.
     * @return the shield duration in ticks; {@code 0} when the target is missing or dead, or no
     * shield was applied.
     */
    public int applyShield(ServerPlayer bard, LivingEntity target, int spellLevel, double powerFactor) {
        // A null or failing target returns 0 before any duration is computed, any shield is
        // applied or any packet is sent.
        if (target == null || !target.m_6084_()) {
            return 0;
        }
        final int duration = computeShieldDurationTicks(bard);
        if (LevelingBridge.isLoaded()) {
            double amount = computeShieldAmount(bard, spellLevel, powerFactor);
            // A non-positive amount counts as failure: the method returns 0 and sends no bubble
            // packet.
            if (LevelingBridge.applyShield(target, bard, SHIELD_SOURCE_ID, amount, duration) <= 0.0f) {
                return 0;
            }
        } else {
            // Standalone fallback: a flat Absorption effect for the shield duration.
            target.m_147207_(new MobEffectInstance(MobEffects.f_19617_, duration,
                    STANDALONE_ABSORPTION_AMPLIFIER, false, true, true), bard);
        }
        // Everyone tracking the shielded entity sees the bubble.
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> target),
                new WanderingNoteShieldBubblePacket(target.m_19879_(), duration));
        // Returns the same duration that was sent in the packet, so callers and clients agree on
        // how long the bubble lasts.
        return duration;
    }

    /** 10 -> bounce · 20 -> resonance. */
    @Override
    public JsonObject getDefaultMilestones() {
        // Keys are spell levels written as strings, and values are the milestone ids above.
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", MILESTONE_BOUNCE);
        milestones.addProperty("20", MILESTONE_RESONANCE);
        return milestones;
    }

    /** Milestone descriptions carry the live config numbers. */
    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_BOUNCE.equals(effectId)) {
            // Arguments are the power percent, then the radius; with defaults they format as "50"
            // and "8".
            return Component.m_237110_("spell.aylelrpgspells.wandering_note.milestone.bounce",
                    new Object[]{fmt(getBouncePowerPercent()), fmt(getBounceRadius())});
        }
        if (MILESTONE_RESONANCE.equals(effectId)) {
            // Duration is converted from ticks to seconds by dividing by 20, so 40 ticks shows as
            // "2". The amplifier is shifted by one for display, so 0 shows as "I".
            return Component.m_237110_("spell.aylelrpgspells.wandering_note.milestone.resonance",
                    new Object[]{fmt(getDisorientChancePercent()),
                    fmt(getDisorientDurationTicks() / 20.0),
                    toRoman(getAllySpeedAmplifier() + 1)});
        }
        // Unknown ids fall through to the interface's default description.
        return ISpellDefinition.super.getMilestoneDescription(effectId);
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // Shows the level-scaled base and mana percent, but the unextended config duration in
        // seconds (100 ticks shows as "5"), not the per-player value from
        // computeShieldDurationTicks.
        return List.of(
                Component.m_237110_("spell.aylelrpgspells.wandering_note.grimoire.shield",
                        new Object[]{fmt(getShieldBase(spellLevel)), fmt(getShieldManaPercent(spellLevel)),
                        fmt(getShieldDurationTicks() / 20.0)}),
                Component.m_237110_("spell.aylelrpgspells.wandering_note.grimoire.shield_per_level",
                        new Object[]{fmt(getShieldBasePerLevel()), fmt(getShieldManaPercentPerLevel())}));
    }

    @Override
    public Object[] getDescriptionArgs() {
        // The overload without a level describes the spell at level 1.
        return getDescriptionArgs(1);
    }

    /** %1$s = projectile range at this spell level. */
    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        return new Object[]{fmt(getProjectileRange(spellLevel))};
    }

    /** Prints whole numbers without decimals, otherwise one or two decimals. */
    private static String fmt(double value) {
        // Whole values drop the decimal point: 5.0 gives "5". Locale.ROOT keeps a dot as the
        // separator in the other branches.
        if (value == Math.rint(value)) return String.valueOf((long) value);
        // One decimal when it is exact, so 2.5 gives "2.5"; anything finer uses two decimals, so
        // 1.25 gives "1.25".
        if (value * 10.0 == Math.rint(value * 10.0)) return String.format(Locale.ROOT, "%.1f", value);
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String toRoman(int n) {
        // Only 1 to 5 get numerals; larger values print as digits, so 6 gives "6".
        return switch (n) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> String.valueOf(n);
        };
    }

    @Override
    public void onCastStart(ServerPlayer player, int spellLevel) {
        // Plays the harp sound in the PLAYERS category at volume and pitch 1.0 as soon as the cast
        // begins.
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                ModSounds.WANDERING_NOTE_HARP.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        Level level = player.m_9236_();
        // When this check is true, the method ends with no shield and no projectile.
        if (level.m_5776_()) {
            return;
        }

        // The self-shield goes up first, then the note leaves the bard's hand.
        applyShield(player, player, spellLevel, 1.0);

        // Power factor 1.0 matches the shield above.
        WanderingNoteProjectile note = new WanderingNoteProjectile(level, player, spellLevel, 1.0, true);
        double range = getProjectileRange(spellLevel);
        // Locked flight from the right hand; allies count as targets.
        Vec3 start = SpellProjectileLauncher.shootLockedFromRightHandIncludingAllies(
                player, note, range, getProjectileSpeed());

        // The flight limit is one block past the launch range, measured from the start point the
        // launcher returned; a range of 24 gives 25.
        note.setRange(start, range + 1.0);
        // Added to the level last, after the launcher and setRange have configured it.
        level.m_7967_(note);
    }

    /**
     * Two pink dust styles alternate around the impact ring; the lighter one is also smaller
     * (scale 0.8 against 1.1).
     */
    private static final DustParticleOptions PINK =
            new DustParticleOptions(new Vector3f(1.0f, 0.44f, 0.71f), 1.1f);
    private static final DustParticleOptions PINK_LIGHT =
            new DustParticleOptions(new Vector3f(1.0f, 0.70f, 0.84f), 0.8f);

    @Override
    public void spawnImpactParticles(Level level, double x, double y, double z) {
        // Spreads 22 particles evenly around a circle, with an angle step of 2π/22.
        int ring = 22;
        for (int i = 0; i < ring; i++) {
            double a = Math.PI * 2 * i / ring;
            // Outward speed is random between 0.12 and 0.22.
            double speed = 0.12 + level.f_46441_.m_188500_() * 0.10;
            level.m_7106_(i % 2 == 0 ? PINK : PINK_LIGHT, x, y, z,
                    Math.cos(a) * speed,
                    0.12 * (level.f_46441_.m_188500_() - 0.3),
                    Math.sin(a) * speed);
        }
        // Six extra particles, scattered within ±0.45 horizontally and up to 0.6 upward from the
        // impact point.
        for (int i = 0; i < 6; i++) {
            level.m_7106_(ParticleTypes.f_123758_,
                    x + (level.f_46441_.m_188500_() - 0.5) * 0.9,
                    y + level.f_46441_.m_188500_() * 0.6,
                    z + (level.f_46441_.m_188500_() - 0.5) * 0.9,
                    0.35 + level.f_46441_.m_188500_() * 0.05,
                    0.0, 0.0);
        }
    }

    @Override
    public List<String> getExtraTooltipLines() {
        // Returns a translation key, not resolved text.
        return List.of("spell.aylelrpgspells.wandering_note.tooltip.classes");
    }

    @Override
    public ResourceLocation getIconTexture() {
        // Icon lives under the mod's own namespace in textures/spells.
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/spells/wandering_note.png");
    }

    @Override
    public List<String> getAllowedCardIds() {
        return ALLOWED_CARD_IDS;
    }

    /**
     * Private, so INSTANCE is the only object of this class.
     */
    private WanderingNoteSpellDefinition() {}
}
