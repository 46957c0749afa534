/*
 * Defines the water mage's rain spell. It holds the spell's config keys and defaults and exposes
 * clamped getters for the rain's radius, vertical reach, mana drain, tick interval and open-sky
 * rule. Once the 60-tick cast finishes, onCastComplete announces the cast effect to nearby clients
 * and hands the rain to DelugeRainManager.start. From then on, isSustainedEffectActive asks that
 * manager whether this player's rain is still falling, and the cooldown waits for the rain to end.
 * The getters reread JsonConfigManager on every call, so config edits apply while the rain is
 * running.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.handler.DelugeRainManager;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Déluge {@code deluge} (carte Mage d'Eau).
 *
 * 3 s de canalisation. Invoque une pluie continue sur un large rayon, gérée par
 * {@link DelugeRainManager}, pendant une durée max de 60 s au niveau sort 1
 * (+10 ticks par niveau de sort).
 * Tant que la pluie tombe, le sort reste actif ; le cooldown démarre à sa fin.
 */
public class DelugeSpellDefinition implements ISpellDefinition {

    /**
     * The private constructor makes this the single shared definition.
     */
    public static final DelugeSpellDefinition INSTANCE = new DelugeSpellDefinition();

    public static final String ID = "deluge";

    /**
     * Immutable; getAllowedCardIds returns this same list.
     */
    public static final List<String> ALLOWED_CARD_IDS = List.of("mage_eau");

    private DelugeSpellDefinition() {}

    // ─── Configuration live (clés dédiées) ──────────────────────────────────────
    private static final String KEY_RADIUS = "rain_radius_blocks";
    /**
     * These key constants are shared by addSpecificConfigDefaults and the getters, so a rename has
     * to happen in only one place.
     */
    private static final String KEY_VERTICAL = "rain_vertical_range_blocks";
    private static final String KEY_MANA = "rain_mana_percent_per_second";
    private static final String KEY_INTERVAL = "rain_tick_interval_ticks";
    private static final String KEY_OPEN_SKY = "rain_requires_open_sky";

    /** Rayon de la zone de pluie (blocs) : large, par défaut. */
    private static final double DEFAULT_RADIUS = 50.0;
    /** Portée verticale de la pluie (blocs). */
    private static final double DEFAULT_VERTICAL = 32.0;
    /** Pourcentage du mana max drainé par seconde de pluie (défaut config). */
    private static final double DEFAULT_MANA = 5.0;
    /** Intervalle de traitement de la pluie (ticks) : 1 s. */
    private static final int DEFAULT_INTERVAL = 20;
    /**
     * Stored as a JSON boolean, but requiresOpenSky reads it back as a string and compares the
     * text.
     */
    private static final boolean DEFAULT_OPEN_SKY = true;

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return "spell.aylelrpgspells.deluge.name"; }
    @Override public String getDescriptionKey() { return "spell.aylelrpgspells.deluge.desc"; }
    @Override public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells.deluge.grimoire_desc"; }
    @Override public SpellElementType getElement() { return SpellElementType.EAU; }
    @Override public Item getSpellItem() { return ModItems.DELUGE_BOOK.get(); }
    @Override public int getRequiredLevel() { return 1; }

    /** Coût au lancer nul par défaut. */
    @Override public int getManaCost() { return JsonConfigManager.getSpellInt(ID, "mana_cost", 0); }
    /**
     * The hunger cost at cast is 0 by default; any ongoing hunger cost comes from the drain
     * settings below.
     */
    @Override public int getHungerCost() { return JsonConfigManager.getSpellInt(ID, "hunger_cost", 0); }

    /** 3 min de cooldown par défaut. */
    @Override public int getCooldownTicks() { return JsonConfigManager.getSpellInt(ID, "cooldown_ticks", 3600); }

    /** 3 s de canalisation. */
    @Override public int getCastDurationTicks() { return 60; }

    @Override public double getDefaultBaseDamage() { return 0.0; }
    @Override public double getDefaultRatioPercent() { return 1.38; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.0; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.01; }
    @Override public double getDefaultStandaloneBaseDamage() { return 0.69; }
    /** Anciens défauts ({@code ratio_percent} 1.2, {@code standalone_base_damage} 0.6). */
    @Override
    public Map<String, Double> getLegacyDefaultValues() {
        // Map.of gives an immutable map; its keys must match the config names of the fields they
        // cover.
        return Map.of("ratio_percent", 1.2, "standalone_base_damage", 0.6);
    }

    @Override public double getDefaultXpMultiplier() { return 0.02; }

    @Override public String getDefaultCastAnimation() { return "cast_weave"; }

    /** +10 ticks de durée max par niveau de sort. */
    @Override public double getDefaultMaxDurationTicksPerLevel() { return 10.0; }

    /** Durée max de la pluie : 60 s au niveau sort 1. */
    @Override public int getMaxDurationTicks() {
        // Not clamped here; the level-aware overload used in getDescriptionArgs builds on this
        // base together with the per-level value.
        return JsonConfigManager.getSpellInt(ID, "max_duration_ticks", 1200);
    }

    @Override public int getHungerDrainAmount() {
        // With the fallbacks, 1 hunger point is drained every 40 ticks; neither value is clamped
        // in this class.
        return JsonConfigManager.getSpellInt(ID, "hunger_drain_amount", 1);
    }

    @Override public int getHungerDrainIntervalTicks() {
        return JsonConfigManager.getSpellInt(ID, "hunger_drain_interval_ticks", 40);
    }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty(KEY_RADIUS, DEFAULT_RADIUS);
        entry.addProperty(KEY_VERTICAL, DEFAULT_VERTICAL);
        entry.addProperty(KEY_MANA, DEFAULT_MANA);
        entry.addProperty(KEY_INTERVAL, DEFAULT_INTERVAL);
        entry.addProperty(KEY_OPEN_SKY, DEFAULT_OPEN_SKY);
    }

    public double getRainRadius() {
        // Clamped to at least 1 block, so a zero or negative radius in config cannot produce an
        // empty area.
        return Math.max(1.0, JsonConfigManager.getSpellDouble(ID, KEY_RADIUS, DEFAULT_RADIUS));
    }

    public double getVerticalRange() {
        return Math.max(1.0, JsonConfigManager.getSpellDouble(ID, KEY_VERTICAL, DEFAULT_VERTICAL));
    }

    /** % du mana max drainé par seconde de pluie (live-éditable). */
    public double getManaPercentPerSecond() {
        // Negative values become 0, which disables the drain instead of producing a negative
        // drain.
        return Math.max(0.0, JsonConfigManager.getSpellDouble(ID, KEY_MANA, DEFAULT_MANA));
    }

    public int getRainIntervalTicks() {
        // The minimum of 1 tick keeps a zero or negative config from being used as an interval.
        return Math.max(1, JsonConfigManager.getSpellInt(ID, KEY_INTERVAL, DEFAULT_INTERVAL));
    }

    public boolean requiresOpenSky() {
        // Only the text "true" in any letter case enables the rule; any other string disables it.
        return "true".equalsIgnoreCase(
                JsonConfigManager.getSpellString(ID, KEY_OPEN_SKY, String.valueOf(DEFAULT_OPEN_SKY)));
    }

    /** Le cooldown démarre à la fin de la pluie, pas au lancer. */
    @Override
    public boolean startsCooldownOnEffectEnd() { return true; }

    /** Le sort reste actif tant que la pluie tombe. */
    @Override
    public boolean isSustainedEffectActive(net.minecraft.server.level.ServerPlayer player) {
        // Checked by the player's UUID, so the rain stays tied to its caster.
        return DelugeRainManager.isRaining(player.m_20148_());
    }

    /** Tokens : {0} rayon de pluie (blocs), {1} durée (s). */
    @Override
    public Object[] getDescriptionArgs() { return getDescriptionArgs(1); }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // The duration is converted to seconds; for example, a maximum of 1200 ticks gives 1200 /
        // 20.0 = 60.0, shown as "60".
        return new Object[]{fmt(getRainRadius()), fmt(getMaxDurationTicks(spellLevel) / 20.0)};
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // The first line shows the radius and the interval in seconds (20 ticks gives "1"), the
        // second shows the mana percent, and the third is a fixed key with no arguments.
        return List.of(
                Component.m_237110_("spell.aylelrpgspells.deluge.grimoire.rain",
                        fmt(getRainRadius()), fmt(getRainIntervalTicks() / 20.0)),
                Component.m_237110_("spell.aylelrpgspells.deluge.grimoire.cost",
                        fmt(getManaPercentPerSecond())),
                Component.m_237115_("spell.aylelrpgspells.deluge.grimoire.favor"));
    }

    private static String fmt(double v) {
        // Math.rint is used to detect whole values, which then print without a decimal point.
        if (v == Math.rint(v)) return String.valueOf((long) v);
        // Other values get two decimals in Locale.ROOT with trailing zeros removed, so 0.5 is
        // formatted as "0.50" and then trimmed to "0.5".
        return String.format(Locale.ROOT, "%.2f", v).replaceAll("0+$", "");
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        Level level = player.m_9236_();
        // Stops here when m_5776_ is true, so neither the packet nor the rain start happens past
        // this point on that side.
        if (level.m_5776_()) return;

        // Nearby players within 64 blocks of the caster, in the level key given as the TargetPoint
        // dimension, receive the cast effect packet before the rain starts.
        ModNetwork.CHANNEL.send(
                PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        player.m_20185_(), player.m_20188_(), player.m_20189_(), 64, level.m_46472_())),
                new SpellCastEffectPacket(ID, player.m_20185_(), player.m_20188_(), player.m_20189_()));

        // La pluie est gérée par le DelugeRainManager.
        DelugeRainManager.start(player, this, spellLevel);
    }

    @Override public SoundEvent getCastSound() { return SoundEvents.f_12542_; }
    @Override public float getCastSoundVolume() { return 1.5f; }
    @Override public float getCastSoundPitch() { return 0.8f; }

    /** Bleu eau pâle. */
    private static final DustParticleOptions LIGHT_WATER =
            new DustParticleOptions(new Vector3f(0.62f, 0.91f, 1.0f), 1.2f);

    @Override
    public void spawnCastParticles(Level level, double x, double y, double z) {
        for (int i = 0; i < 30; i++) {
            // Each of the 30 iterations emits two particles: a light-water dust placed up to 3
            // blocks above y within ±0.3 horizontally and rising at 0.3, and a second particle at
            // y - 1.4 within ±0.6 that does not move.
            level.m_7106_(LIGHT_WATER,
                    x + (level.f_46441_.m_188500_() - 0.5) * 0.6,
                    y + level.f_46441_.m_188500_() * 3.0,
                    z + (level.f_46441_.m_188500_() - 0.5) * 0.6,
                    0.0, 0.3, 0.0);
            level.m_7106_(ParticleTypes.f_123769_,
                    x + (level.f_46441_.m_188500_() - 0.5) * 1.2, y - 1.4,
                    z + (level.f_46441_.m_188500_() - 0.5) * 1.2,
                    0.0, 0.0, 0.0);
        }
    }

    @Override
    public List<String> getExtraTooltipLines() {
        return List.of("spell.aylelrpgspells.deluge.tooltip.classes");
    }

    @Override
    public ResourceLocation getIconTexture() {
        // The path must match the texture file name under the aylelrpgspells namespace.
        return ResourceLocation.fromNamespaceAndPath(
                "aylelrpgspells", "textures/spells/deluge.png");
    }

    @Override
    public List<String> getAllowedCardIds() {
        return ALLOWED_CARD_IDS;
    }
}
