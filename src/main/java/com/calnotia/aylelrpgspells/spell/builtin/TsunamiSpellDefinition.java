/*
 * Defines the Tsunami water spell as a single shared instance. Its values are read from the
 * "tsunami" config entry, and addSpecificConfigDefaults writes the wave-shape and carry keys into
 * that same entry. The getters read those keys back and clamp or floor them before use. When the
 * windup finishes, onCastComplete spawns a TsunamiWaveEntity that is given this definition, so the
 * entity can call the same getters, then sends a SpellCastEffectPacket to nearby players. Grimoire
 * text is built from the clamped values through the local fmt helper.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.entity.TsunamiWaveEntity;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellCastEffectPacket;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * Tsunami (eau) — wave expanding in a horizontal arc in front of the
 * player. Spawns a {@link TsunamiWaveEntity}.
 *
 * <p>The wave-specific keys ({@code wave_arc_degrees}, {@code wave_speed_blocks_per_tick},
 * {@code wave_height_blocks}, carry settings) are added via
 * {@link #addSpecificConfigDefaults} so they live in the same flat JSON object.
 */
public class TsunamiSpellDefinition implements ISpellDefinition {

    /**
     * The private constructor below makes this the only instance; TsunamiWaveEntity.spawn receives
     * it as the definition.
     */
    public static final TsunamiSpellDefinition INSTANCE = new TsunamiSpellDefinition();
    public static final String ID = "tsunami";

    /** Read-only allow-list of cards that can host this spell in a grimoire. */
    public static final List<String> ALLOWED_CARD_IDS = List.of("mage_eau");

    // Specific config keys (added on top of the engine defaults via
    // addSpecificConfigDefaults / getSpellDouble).
    private static final String KEY_ARC = "wave_arc_degrees";
    /**
     * Each key is used both to write the default in addSpecificConfigDefaults and to read it back
     * in a getter. KEY_ARC and KEY_HEIGHT also appear in the legacy map, so renaming one means
     * changing every use.
     */
    private static final String KEY_SPEED = "wave_speed_blocks_per_tick";
    private static final String KEY_HEIGHT = "wave_height_blocks";

    // Defaults for the wave shape.
    private static final double DEFAULT_ARC = 100.0;
    /**
     * 0.5 blocks per tick is shown in the grimoire as 0.5 × 20 = "10" blocks per second.
     */
    private static final double DEFAULT_SPEED = 0.5;
    private static final double DEFAULT_HEIGHT = 6.0;

    private TsunamiSpellDefinition() {}

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getNameKey() {
        return "spell.aylelrpgspells.tsunami.name";
    }

    @Override
    public String getDescriptionKey() {
        return "spell.aylelrpgspells.tsunami.desc";
    }

    @Override
    public String getGrimoireDescriptionKey() {
        return "spell.aylelrpgspells.tsunami.grimoire_desc";
    }

    @Override
    public SpellElementType getElement() {
        return SpellElementType.EAU;
    }

    @Override
    public Item getSpellItem() {
        return ModItems.TSUNAMI_BOOK.get();
    }

    @Override
    public int getRequiredLevel() {
        return 1;
    }

    // ── Config-driven (per-spell flat) ──────────────────────────────────

    @Override
    public int getManaCost() {
        // Fallbacks of 100 mana and 6 hunger apply only when the config entry has no value for the
        // key.
        return JsonConfigManager.getSpellInt("tsunami", "mana_cost", 100);
    }

    @Override
    public int getHungerCost() {
        return JsonConfigManager.getSpellInt("tsunami", "hunger_cost", 6);
    }

    @Override
    public int getCooldownTicks() {
        // 2 minutes.
        return JsonConfigManager.getSpellInt("tsunami", "cooldown_ticks", 2400);
    }

    @Override
    public int getCastDurationTicks() {
        // 2.5s windup.
        return 50;
    }

    @Override
    public double getDefaultBaseDamage() {
        return 41.4; // PLACEHOLDER
    }

    @Override
    public double getDefaultRatioPercent() {
        return 310.5; // PLACEHOLDER
    }

    @Override
    public double getDefaultBaseDamagePerLevel() {
        return 0.1;
    }

    @Override
    public double getDefaultRatioPercentPerLevel() {
        return 0.1; // PLACEHOLDER — tunable later
    }

    @Override
    public double getDefaultStandaloneBaseDamage() {
        return 20.7; // PLACEHOLDER
    }

    /**
     * Map.of throws on duplicate keys and yields an immutable map, so every key added here must be
     * distinct from the others.
     */
    @Override
    public Map<String, Double> getLegacyDefaultValues() {
        // Used ONLY by the auto-migration when refreshing an existing user
        // config from the old PLACEHOLDER pool (24 / 180 / 12 / 12 / 70 / 3)
        // to the current pool.
         return java.util.Map.of(
                "base_damage", 24.0,
                "ratio_percent", 180.0,
                "standalone_base_damage", 12.0,
                "projectile_range", 12.0,
                KEY_ARC, 70.0,
                KEY_HEIGHT, 3.0);
    }

    @Override
    public double getDefaultProjectileRange() {
        // The description arguments and the range argument used by the wave both come from
        // getProjectileRange, whose default this is.
        return 16.0; // PLACEHOLDER
    }

    @Override
    public String getDefaultCastAnimation() {
        return "cast_weave";
    }

    @Override
    public double getDefaultKnockbackStrength() {
        // Push on damaged targets.
        return 1.2; // PLACEHOLDER
    }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // The carry constants are compile-time constant strings and doubles, so they can be
        // referenced here even though they are declared further down the class.
        entry.addProperty(KEY_ARC, DEFAULT_ARC);
        entry.addProperty(KEY_SPEED, DEFAULT_SPEED);
        entry.addProperty(KEY_HEIGHT, DEFAULT_HEIGHT);
        entry.addProperty(KEY_CARRY, DEFAULT_CARRY);
        entry.addProperty(KEY_CARRY_LIFT, DEFAULT_CARRY_LIFT);
    }

    // ── Carry (PLACEHOLDER) ────────────────────────────────────────────────
    //
    // Push and lift applied to mobs caught by the wave.
    private static final String KEY_CARRY = "carry_push_strength";
    private static final String KEY_CARRY_LIFT = "carry_lift_speed";
    private static final double DEFAULT_CARRY = 0.6; // forward push
    private static final double DEFAULT_CARRY_LIFT = 0.55; // upward velocity

    /** Forward push strength against carried mobs, clamped to [0, 3]. PLACEHOLDER. */
    public double getCarryStrength() {
        // The result is clamped into [0, 3]: a configured 5.0 becomes 3.0 and a configured -1
        // becomes 0.0.
        return Math.max(0, Math.min(3.0, JsonConfigManager.getSpellDouble(ID, KEY_CARRY, DEFAULT_CARRY)));
    }

    /** Upward speed against carried mobs, clamped to [0, 2]. PLACEHOLDER. */
    public double getCarryLift() {
        // The result is clamped into [0, 2] in the same way, so a configured 2.5 becomes 2.0.
        return Math.max(0, Math.min(2.0, JsonConfigManager.getSpellDouble(ID, KEY_CARRY_LIFT, DEFAULT_CARRY_LIFT)));
    }

    // ── Milestones ─────────────────────────────────────────────────────────
    // level 10 — knockback

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject ms = new JsonObject();
        // A single milestone: the "knockback" effect at level 10, returned in a new object on
        // every call.
        ms.addProperty("10", "knockback");
        return ms;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        // Putting the literal first means a null effectId falls through to the interface default
        // instead of throwing.
        if ("knockback".equals(effectId)) {
            return Component.m_237115_("spell.aylelrpgspells.tsunami.milestone.knockback");
        }
        return ISpellDefinition.super.getMilestoneDescription(effectId);
    }

    // ── Wave shape (PLACEHOLDER) ────────────────────────────────────────

    /** Wave arc opening angle in degrees. Clamped to [5, 360]. */
    public double getArcDegrees() {
        double v = JsonConfigManager.getSpellDouble(ID, KEY_ARC, DEFAULT_ARC);
        // Out-of-range config values are pulled to the nearest bound, so 400 becomes 360 and 2
        // becomes 5.
        return Math.max(5.0, Math.min(360.0, v));
    }

    /** Visual propagation speed in blocks/tick, floored at 0.05 so the wave
     *  always moves. */
    public double getWaveSpeed() {
        // Only a lower bound is applied: a configured 0 or negative value becomes 0.05, while
        // large values pass through unchanged.
        return Math.max(0.05, JsonConfigManager.getSpellDouble(ID, KEY_SPEED, DEFAULT_SPEED));
    }

    /** Wave height in blocks, floored at 0.5. */
    public double getWaveHeight() {
        // Only a lower bound is applied: 0.2 becomes 0.5, and taller values are kept as
        // configured.
        return Math.max(0.5, JsonConfigManager.getSpellDouble(ID, KEY_HEIGHT, DEFAULT_HEIGHT));
    }

    // ── Detailed-description args ───────────────────────────────────────

    @Override
    public Object[] getDescriptionArgs() {
        return getDescriptionArgs(1);
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Gives the arc first and the range second; only the range depends on spellLevel.
        return new Object[] {
                fmt(getArcDegrees()),
                fmt(getProjectileRange(spellLevel))
        };
    }

    /** Trims a trailing ".0" so 70.0 reads as "70" in the grimoire. */
    private static String fmt(double v) {
        // The same formatter as in the Torrent definition: 100.0 prints as "100" and 12.25 prints
        // as "12.3".
        return v == Math.floor(v) ? String.valueOf((long) v) : String.format(java.util.Locale.ROOT, "%.1f", v);
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // The wave line gets the arc and the speed multiplied by 20 to turn blocks per tick into
        // blocks per second; the wall line takes no arguments.
        return List.of(
                // Wave shape + speed (blocks/sec), and the wall line.
                Component.m_237110_("spell.aylelrpgspells.tsunami.grimoire.wave", fmt(getArcDegrees()),
                        fmt(getWaveSpeed() * 20)),
                Component.m_237115_("spell.aylelrpgspells.tsunami.grimoire.wall"));
    }

    // ── Activation — spawn the wave entity + send cast effect ──────────

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        Level level = player.m_9236_();
        // When level.m_5776_() is true, the method returns before spawning or sending anything, so
        // both steps run only when it is false.
        if (level.m_5776_())
            return;

        // The wave is spawned first. The packet that follows uses NEAR with a 64-block radius
        // around player.m_20185_(), m_20188_() and m_20189_() in dimension level.m_46472_(), and
        // carries "tsunami" with a position whose middle coordinate is m_20186_() + 0.2.
        com.calnotia.aylelrpgspells.entity.TsunamiWaveEntity.spawn(player, this, spellLevel);

        // Cast effect packet for players within 64 blocks.
        ModNetwork.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.NEAR.with(
                        () -> new net.minecraftforge.network.PacketDistributor.TargetPoint(
                                player.m_20185_(), player.m_20188_(), player.m_20189_(), 64.0, level.m_46472_())),
                new SpellCastEffectPacket("tsunami", player.m_20185_(), player.m_20186_() + 0.2, player.m_20189_()));
    }

    @Override
    public SoundEvent getCastSound() {
        return null;
    }

    @Override
    public float getCastSoundVolume() {
        return 1.2f;
    }

    @Override
    public float getCastSoundPitch() {
        return 0.7f;
    }

    /** Light-blue dust for the cast cloud (shared instance). */
    private static final DustParticleOptions LIGHT_WATER = new DustParticleOptions(
            new Vector3f(0.62f, 0.91f, 1.0f), 1.2f);

    /**
     * Each of the 24 iterations scales draws from level.f_46441_.m_188500_() into an angle and a
     * radius of 0.6 plus 0.4 times a draw, then places two particles at that spot.
     */
    @Override
    public void spawnCastParticles(Level level, double x, double y, double z) {
        // A water ring under the player: particles spreading outward plus rising dust.
        for (int i = 0; i < 24; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            double radius = 0.6 + level.f_46441_.m_188500_() * 0.4;
            // For an angle of 0, px is x + radius and pz is z, so the splash velocity (cos × 0.2,
            // 0, sin × 0.2) is (0.2, 0, 0), pointing away from the centre.
            double px = x + Math.cos(angle) * radius;
            double pz = z + Math.sin(angle) * radius;
            level.m_7106_(ParticleTypes.f_123769_, px, y, pz,
                    Math.cos(angle) * 0.2, 0, Math.sin(angle) * 0.2);
            // The shared LIGHT_WATER options are reused for every particle; this one starts up to
            // 1.5 times a draw above y and moves upward at 0.05.
            level.m_7106_(LIGHT_WATER, px, y + level.f_46441_.m_188500_() * 1.5, pz, 0, 0.05, 0);
        }
    }

    @Override
    public List<String> getExtraTooltipLines() {
        return List.of("spell.aylelrpgspells.tsunami.tooltip.classes");
    }

    // ── Visual ─────────────────────────────────────────────────────────

    @Override
    public ResourceLocation getIconTexture() {
        return ResourceLocation.fromNamespaceAndPath(
                "aylelrpgspells", "textures/spells/tsunami.png");
    }

    // ── Cards this spell can be placed on ──────────────────────────────

    @Override
    public List<String> getAllowedCardIds() {
        // Returns the immutable shared allow-list, so callers cannot modify it.
        return ALLOWED_CARD_IDS;
    }
}
