/*
 * Defines the arcane Runic Trap spell as a single shared ISpellDefinition: fixed identity, costs
 * and visuals, plus tuning that JsonConfigManager reads again on every getter call, so config
 * edits apply without rebuilding the instance. The plain getters clamp raw config values. The
 * per-level overloads then check the tenacious milestone through hasMilestone and swap in or add
 * the tenacious values. The grimoire lines, milestone texts and description args all go through
 * these getters and share the fmt helper, so the tooltip numbers follow the current config.
 * onCastComplete sends a cast-effect packet to nearby clients and then hands placement to
 * RunicTrapEntity.place along with this definition and the level.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.entity.RunicTrapEntity;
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
 * "Runic Trap": an arcane spell that places a trap rune via {@link RunicTrapEntity#place}.
 *
 * Tuning lives in the spell config under "runic_trap": trigger radius, arm delay, lifetime,
 * active-trap cap, imprison and silence durations.
 *
 * Milestones: level 10 "silence", level 20 "tenacious_seal" - the trap lasts longer
 * (tenacious_lifetime_ticks) and non-zero imprison/silence durations gain
 * tenacious_bonus_ticks, folded in via the per-level overloads below.
 */
public class RunicTrapSpellDefinition implements ISpellDefinition {

    /**
     * The single shared instance; the private constructor at the end of the class stops any other
     * copy from being made.
     */
    public static final RunicTrapSpellDefinition INSTANCE = new RunicTrapSpellDefinition();

    public static final String ID = "runic_trap";

    /**
     * This immutable list is returned as it is by getAllowedCardIds.
     */
    public static final List<String> ALLOWED_CARD_IDS = List.of("adventurer");

    /**
     * These defaults serve twice, as the fallbacks passed to JsonConfigManager and as the values
     * written by addSpecificConfigDefaults, so a change here updates both.
     */
    private static final double DEFAULT_TRIGGER_RADIUS = 1.0;
    private static final int DEFAULT_ARM_TICKS = 10;
    private static final int DEFAULT_LIFETIME_TICKS = 1200;
    private static final int DEFAULT_MAX_ACTIVE = 5;
    private static final int DEFAULT_IMPRISON_TICKS = 40;
    private static final int DEFAULT_SILENCE_TICKS = 40;

    /** Milestone: extends the trap's lifetime and debuff durations (see above). */
    public static final String MILESTONE_TENACIOUS = "tenacious_seal";
    /**
     * With the defaults, the tenacious milestone raises the trap lifetime from 1200 to 1800 ticks
     * and adds 20 ticks to each non-zero debuff.
     */
    private static final int DEFAULT_TENACIOUS_LIFE = 1800;
    private static final int DEFAULT_TENACIOUS_BONUS = 20;

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return "spell.aylelrpgspells.runic_trap.name"; }
    @Override public String getDescriptionKey() { return "spell.aylelrpgspells.runic_trap.desc"; }
    @Override public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells.runic_trap.grimoire_desc"; }
    @Override public SpellElementType getElement() { return SpellElementType.ARCANE; }
    @Override public Item getSpellItem() { return ModItems.RUNIC_TRAP_BOOK.get(); }
    @Override public int getRequiredLevel() { return 1; }

    /**
     * Read from config on every call, with 20 passed as the fallback.
     */
    @Override
    public int getManaCost() {
        return JsonConfigManager.getSpellInt(ID, "mana_cost", 20);
    }

    @Override
    public int getHungerCost() {
        return JsonConfigManager.getSpellInt(ID, "hunger_cost", 2);
    }

    @Override
    public int getCooldownTicks() {
        return JsonConfigManager.getSpellInt(ID, "cooldown_ticks", 300);
    }

    @Override
    public int getCastDurationTicks() {
        // Fixed at 10 ticks and not read from config, unlike the costs and cooldown above.
        return 10;
    }

    /** Default damage values of the trap burst. */
    @Override public double getDefaultBaseDamage() { return 8.45; }
    @Override public double getDefaultRatioPercent() { return 63.36; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.1; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.1; }
    @Override public double getDefaultStandaloneBaseDamage() { return 6.34; }
    /** Legacy default values. */
    @Override public Map<String, Double> getLegacyDefaultValues() {
        // Map.of returns an immutable map, so callers cannot add keys to it.
        return Map.of("base_damage", 10.56, "ratio_percent", 79.2, "standalone_base_damage", 7.92);
    }
    @Override public boolean isDefaultPhysical() { return false; }

    /** Default range and blast radius. */
    @Override public double getDefaultProjectileRange() { return 8.0; }
    @Override public double getDefaultSplashRadius() { return 3.0; }
    @Override public double getDefaultSplashDamagePercent() { return 100.0; }

    @Override public String getDefaultCastAnimation() { return "cast_rune"; }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // The keys written here must match the keys the getters below read, or those getters fall
        // back to their constants.
        entry.addProperty("trigger_radius_blocks", DEFAULT_TRIGGER_RADIUS);
        entry.addProperty("arm_delay_ticks", DEFAULT_ARM_TICKS);
        entry.addProperty("trap_lifetime_ticks", DEFAULT_LIFETIME_TICKS);
        entry.addProperty("max_active_traps", DEFAULT_MAX_ACTIVE);
        entry.addProperty("imprison_duration_ticks", DEFAULT_IMPRISON_TICKS);
        entry.addProperty("silence_duration_ticks", DEFAULT_SILENCE_TICKS);
        entry.addProperty("tenacious_lifetime_ticks", DEFAULT_TENACIOUS_LIFE);
        entry.addProperty("tenacious_bonus_ticks", DEFAULT_TENACIOUS_BONUS);
    }

    public double getTriggerRadius() {
        // The radius is kept at 0.25 blocks or more, so a configured 0 or negative value becomes
        // 0.25.
        return Math.max(0.25, JsonConfigManager.getSpellDouble(ID, "trigger_radius_blocks", DEFAULT_TRIGGER_RADIUS));
    }

    public int getArmDelayTicks() {
        // Negative delays are clamped to 0.
        return Math.max(0, JsonConfigManager.getSpellInt(ID, "arm_delay_ticks", DEFAULT_ARM_TICKS));
    }

    public int getTrapLifetimeTicks() {
        // The lifetime never drops below 20 ticks, which is one second given the ticks-to-seconds
        // division by 20 used in this class.
        return Math.max(20, JsonConfigManager.getSpellInt(ID, "trap_lifetime_ticks", DEFAULT_LIFETIME_TICKS));
    }

    public int getMaxActiveTraps() {
        // A configured 0 or negative cap becomes 1.
        return Math.max(1, JsonConfigManager.getSpellInt(ID, "max_active_traps", DEFAULT_MAX_ACTIVE));
    }

    public int getImprisonDurationTicks() {
        // Zero is allowed here, and the per-level overload treats it as imprison being switched
        // off.
        return Math.max(0, JsonConfigManager.getSpellInt(ID, "imprison_duration_ticks", DEFAULT_IMPRISON_TICKS));
    }

    public int getSilenceDurationTicks() {
        // Zero is allowed here as well; the per-level overload leaves it at zero even with the
        // tenacious milestone.
        return Math.max(0, JsonConfigManager.getSpellInt(ID, "silence_duration_ticks", DEFAULT_SILENCE_TICKS));
    }

    public int getTenaciousLifetimeTicks() {
        return Math.max(20, JsonConfigManager.getSpellInt(ID, "tenacious_lifetime_ticks", DEFAULT_TENACIOUS_LIFE));
    }

    public int getTenaciousBonusTicks() {
        return Math.max(0, JsonConfigManager.getSpellInt(ID, "tenacious_bonus_ticks", DEFAULT_TENACIOUS_BONUS));
    }

    /**
     * This defers to the interface's hasMilestone, so which level unlocks the milestone depends on
     * the milestone map rather than on a number fixed here.
     */
    private boolean tenacious(int spellLevel) {
        return hasMilestone(MILESTONE_TENACIOUS, spellLevel);
    }

    /** Per level: with the tenacious milestone the trap lasts {@code tenacious_lifetime_ticks}
     *  instead of the default. */
    public int getTrapLifetimeTicks(int spellLevel) {
        // For example, with the default config and milestone map, a level-20 caster gets 1800
        // ticks and a level-5 caster gets 1200.
        return tenacious(spellLevel) ? getTenaciousLifetimeTicks() : getTrapLifetimeTicks();
    }

    /** Per level: tenacious adds {@code tenacious_bonus_ticks} to any non-zero imprison. Zero
     *  (imprison disabled in config) stays zero. */
    public int getImprisonDurationTicks(int spellLevel) {
        int base = getImprisonDurationTicks();
        // Worked example: a base of 40 with tenacious gives 40 + 20 = 60, while a base of 0 stays
        // 0 because the base > 0 check is tested first.
        return base > 0 && tenacious(spellLevel) ? base + getTenaciousBonusTicks() : base;
    }

    public int getSilenceDurationTicks(int spellLevel) {
        // Same rule as imprison: the bonus applies only to a positive base, so silence that is
        // switched off in config stays off.
        int base = getSilenceDurationTicks();
        return base > 0 && tenacious(spellLevel) ? base + getTenaciousBonusTicks() : base;
    }

    /** Level 10 "silence", level 20 tenacious seal. */
    @Override
    public JsonObject getDefaultMilestones() {
        // The keys are level numbers stored as strings, and each value is an effect id handled by
        // getMilestoneDescription.
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", "silence");
        milestones.addProperty("20", MILESTONE_TENACIOUS);
        return milestones;
    }

    /** Overridden because the silence duration is config-driven and passed as the key's
     *  argument. The tenacious line takes two arguments (lifetime and bonus, in seconds). */
    @Override
    public Component getMilestoneDescription(String effectId) {
        // The ticks are converted to seconds before formatting, so the default of 40 ticks shows
        // as "2".
        if ("silence".equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.runic_trap.milestone.silence",
                    fmt(getSilenceDurationTicks() / 20.0));
        }
        if (MILESTONE_TENACIOUS.equals(effectId)) {
            // The arguments go in order lifetime then bonus; with the defaults that is 1800/20 and
            // 20/20, shown as "90" and "1".
            return Component.m_237110_("spell.aylelrpgspells.runic_trap.milestone.tenacious_seal",
                    fmt(getTenaciousLifetimeTicks() / 20.0), fmt(getTenaciousBonusTicks() / 20.0));
        }
        // Any other effect id falls through to the interface's default description.
        return ISpellDefinition.super.getMilestoneDescription(effectId);
    }

    /** A trap burst is a ground zone, not a projectile payload. */
    @Override public String getSplashDescriptionKey() { return "spell.aylelrpgspells.runic_trap.grimoire.zone"; }

    /** Grimoire rows for trigger radius, imprison duration, lifetime/cap and a hidden-trap note. */
    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // Imprison and lifetime use the per-level overloads so the tenacious values show, but
        // trigger radius and the active cap do not vary by level. The cap is passed as a raw int
        // rather than through fmt, and the last row takes no arguments.
        return List.of(
                Component.m_237110_("spell.aylelrpgspells.runic_trap.grimoire.trigger",
                        fmt(getTriggerRadius())),
                Component.m_237110_("spell.aylelrpgspells.runic_trap.grimoire.imprison",
                        fmt(getImprisonDurationTicks(spellLevel) / 20.0)),
                Component.m_237110_("spell.aylelrpgspells.runic_trap.grimoire.lifetime",
                        fmt(getTrapLifetimeTicks(spellLevel) / 20.0), getMaxActiveTraps()),
                Component.m_237115_("spell.aylelrpgspells.runic_trap.grimoire.hidden"));
    }

    /** Format-string args shared by the desc and grimoire blurbs (placeholder order):
     *  %s range, %s trigger radius, %s blast radius, %s imprison seconds (level 1). */
    @Override
    public Object[] getDescriptionArgs() {
        // Delegates with level 1, so the no-argument form shows the unscaled imprison duration.
        return getDescriptionArgs(1);
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // The element order must match the %s placeholders in the translation strings. With the
        // default config at level 1, the last value is 40/20, shown as "2".
        return new Object[]{fmt(getProjectileRange(spellLevel)), fmt(getTriggerRadius()),
                fmt(getSplashRadius()), fmt(getImprisonDurationTicks(spellLevel) / 20.0)};
    }

    /** "8.0" -> "8", "2.5" -> "2.5". */
    private static String fmt(double value) {
        // Whole numbers drop the decimal part, and others are rounded to one decimal: 1.25 shows
        // as "1.3". Locale.ROOT keeps a dot as the separator whatever the system locale.
        return value == Math.floor(value)
                ? String.valueOf((long) value)
                : String.format(Locale.ROOT, "%.1f", value);
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // The early return below skips both the packet send and the trap placement when the level
        // check passes.
        Level level = player.m_9236_();
        if (level.m_5776_()) {
            return;
        }
        // Cast effect for nearby clients as the trap is set.
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        player.m_20185_(), player.m_20186_() + 0.2, player.m_20189_(), 64.0, level.m_46472_())),
                new SpellCastEffectPacket(ID, player.m_20185_(), player.m_20186_() + 0.2, player.m_20189_()));
        // Placement runs after the broadcast. It receives this definition and the level, so the
        // entity can query the per-level overloads above.
        RunicTrapEntity.place(player, this, spellLevel);
    }

    /** Violet runic motes. */
    private static final DustParticleOptions VIOLET_DUST =
            new DustParticleOptions(new Vector3f(0.78F, 0.45F, 1.0F), 1.3F);
    /**
     * The pale dust alternates with the violet dust in the centre pool of the impact effect.
     */
    private static final DustParticleOptions PALE_DUST =
            new DustParticleOptions(new Vector3f(0.95F, 0.88F, 1.0F), 1.0F);

    @Override public SoundEvent getCastSound() { return SoundEvents.f_11887_; }
    @Override public float getCastSoundVolume() { return 0.9F; }
    @Override public float getCastSoundPitch() { return 1.2F; }

    /** A ring of rising violet motes around the cast point. */
    @Override
    public void spawnCastParticles(Level level, double x, double y, double z) {
        // Ten motes go at random angles, at a radius between 0.3 and 0.8 blocks, each drifting
        // straight up at 0.03.
        for (int i = 0; i < 10; i++) {
            double a = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double r = 0.3 + level.f_46441_.m_188500_() * 0.5;
            level.m_7106_(VIOLET_DUST, x + Math.cos(a) * r, y, z + Math.sin(a) * r,
                    0.0, 0.03, 0.0);
        }
    }

    /**
     * The trap burst: three local sounds, a flash, and a dome of sparks and violet motes
     * at the splash radius, followed by a small pool of rising dust at the center.
     */
    @Override
    public void spawnImpactParticles(Level level, double x, double y, double z) {
        // The dome is drawn at the configured splash radius, so it grows with that setting; the
        // default is 3.0.
        double radius = getSplashRadius();

        level.m_7785_(x, y, z, SoundEvents.f_11862_,
                SoundSource.PLAYERS, 1.2F, 1.3F, false);
        level.m_7785_(x, y, z, SoundEvents.f_144050_,
                SoundSource.PLAYERS, 1.4F, 0.7F, false);
        level.m_7785_(x, y, z, SoundEvents.f_11913_,
                SoundSource.PLAYERS, 0.35F, 1.6F, false);

        // A single flash particle, half a block above the burst point.
        level.m_7106_(ParticleTypes.f_123747_, x, y + 0.5, z, 0.0, 0.0, 0.0);

        // The dome: latitude rings from the ground ring upwards. Each point emits a particle
        // moving outward along its surface direction and a mote placed on the dome itself.
        int rings = 7;
        // This is the point count on the ground ring; higher rings scale it by the cosine of their
        // elevation.
        int perRing = 22;
        // The spark speed scales with the radius, so sparks reach farther on larger blasts: the
        // default 3.0 gives 0.12.
        double speed = radius * 0.04;
        for (int i = 0; i < rings; i++) {
            // Since i stops at rings - 1, the highest ring sits at 6/7 of 90 degrees, about 77
            // degrees, and the dome never closes at the top.
            double elevation = Math.PI / 2.0 * i / rings; // 0 at the ground ring, rising towards the top
            double cosE = Math.cos(elevation);
            double sinE = Math.sin(elevation);
            // Worked example: ring 0 has 22 points, while ring 6 gives round(22 × 0.223) = 5,
            // which the floor lifts to 6.
            int count = Math.max(6, (int) Math.round(perRing * cosE)); // fewer points on smaller rings
            for (int j = 0; j < count; j++) {
                // Each ring is rotated by a further 0.37 radians, so points on neighbouring rings
                // do not line up vertically.
                double a = Math.PI * 2.0 * j / count + i * 0.37; // offset each ring so points stagger
                double dx = Math.cos(a) * cosE;
                double dz = Math.sin(a) * cosE;
                // Each spark starts at the centre and moves outward along the dome's surface
                // direction.
                level.m_7106_(ParticleTypes.f_123810_,
                        x, y + 0.1, z, dx * speed, sinE * speed, dz * speed);
                // Each mote is placed directly on the dome surface and does not move.
                level.m_7106_(VIOLET_DUST,
                        x + dx * radius, y + 0.1 + sinE * radius, z + dz * radius, 0.0, 0.0, 0.0);
            }
        }

        // A small pool of slowly rising pale and violet dust at the center.
        for (int i = 0; i < 24; i++) {
            double a = level.f_46441_.m_188500_() * Math.PI * 2.0;
            // The pool radius is at most 1.2 blocks, a fixed value that does not depend on the
            // splash radius.
            double r = level.f_46441_.m_188500_() * 1.2;
            // Even indices use pale dust and odd ones violet, giving 12 of each, each rising at a
            // random speed between 0.05 and 0.15.
            level.m_7106_(i % 2 == 0 ? PALE_DUST : VIOLET_DUST,
                    x + Math.cos(a) * r, y + 0.1, z + Math.sin(a) * r,
                    0.0, 0.05 + level.f_46441_.m_188500_() * 0.1, 0.0);
        }
    }

    @Override
    public List<String> getExtraTooltipLines() {
        return List.of("spell.aylelrpgspells.runic_trap.tooltip.classes");
    }

    @Override
    public ResourceLocation getIconTexture() {
        // The texture sits under the mod's namespace and is named after the spell id.
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/spells/runic_trap.png");
    }

    @Override
    public List<String> getAllowedCardIds() {
        return ALLOWED_CARD_IDS;
    }

    /**
     * Private, so INSTANCE stays the only instance.
     */
    private RunicTrapSpellDefinition() {
    }
}
