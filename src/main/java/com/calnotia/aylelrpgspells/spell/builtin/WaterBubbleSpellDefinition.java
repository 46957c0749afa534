/*
 * Defines the water bubble spell as a single shared instance. Costs and cooldown come from
 * JsonConfigManager with built-in fallbacks. Named keys feed both the defaults written into the
 * config entry and the clamped getters read back for the projectile and the text. When a cast
 * completes, it builds a WaterBubbleProjectile and aims it from the player's right hand with a
 * range fixed at that moment. It then sends a cast-effect packet to nearby players and passes the
 * bubble to the level last.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.entity.WaterBubbleProjectile;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellCastEffectPacket;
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
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Vector3f;

/** Bulle d'eau : projectile qui emprisonne et noie la cible. */
public class WaterBubbleSpellDefinition implements ISpellDefinition {

    /**
     * Only instance; the private constructor at the end of the class keeps it that way.
     */
    public static final WaterBubbleSpellDefinition INSTANCE = new WaterBubbleSpellDefinition();

    public static final String ID = "water_bubble";

    /** Cartes autorisées pour ce sort. */
    public static final List<String> ALLOWED_CARD_IDS = List.of("mage_eau");

    /**
     * Config keys used both to write the defaults and to read them back, so each pair must stay
     * identical.
     */
    private static final String KEY_SPEED = "projectile_speed_blocks_per_tick";
    private static final String KEY_IMPRISON = "imprison_duration_ticks";
    private static final String KEY_DROWN_INTERVAL = "drown_tick_interval_ticks";
    private static final String KEY_LIFT = "levitation_height_blocks";

    private static final double DEFAULT_SPEED = 0.5D;
    private static final int DEFAULT_IMPRISON_TICKS = 40; // 2s d'emprisonnement aquatique
    private static final int DEFAULT_DROWN_INTERVAL = 10; // 1 suffocation / demi-seconde
    private static final double DEFAULT_LIFT = 1.0D;      // 1 bloc de levitation

    /**
     * Milestone id that getDefaultMilestones assigns to level 10 and getMilestoneDescription
     * matches.
     */
    public static final String MILESTONE_BURST = "bubble_burst";

    private static final String KEY_BURST_RADIUS = "burst_radius_blocks";
    private static final String KEY_BURST_PERCENT = "burst_damage_percent";
    private static final String KEY_BURST_KNOCKBACK = "burst_knockback_strength";

    private static final double DEFAULT_BURST_RADIUS = 2.5D;
    private static final double DEFAULT_BURST_PERCENT = 30.0D;
    private static final double DEFAULT_BURST_KNOCKBACK = 0.3D;

    @Override public String getId() { return ID; }

    @Override public String getNameKey() { return "spell.aylelrpgspells.water_bubble.name"; }

    @Override public String getDescriptionKey() { return "spell.aylelrpgspells.water_bubble.desc"; }

    @Override public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells.water_bubble.grimoire_desc"; }

    @Override public SpellElementType getElement() { return SpellElementType.EAU; }

    @Override public Item getSpellItem() { return ModItems.WATER_BUBBLE_BOOK.get(); }

    @Override public int getRequiredLevel() { return 1; }

    /**
     * Costs and cooldown are read from the config on every call, with literal fallbacks of 35
     * mana, 3 hunger and 500 ticks.
     */
    @Override public int getManaCost() { return JsonConfigManager.getSpellInt(ID, "mana_cost", 35); }

    @Override public int getHungerCost() { return JsonConfigManager.getSpellInt(ID, "hunger_cost", 3); }

    @Override public int getCooldownTicks() { return JsonConfigManager.getSpellInt(ID, "cooldown_ticks", 500); }

    /**
     * Cast time is fixed at 40 ticks and has no config key.
     */
    @Override public int getCastDurationTicks() { return 40; }

    // Dégâts absolus + ratio ATK : 20.7 + 138 % au niveau 1.
    @Override public double getDefaultBaseDamage() { return 20.7D; }

    @Override public double getDefaultRatioPercent() { return 138.0D; }

    @Override public double getDefaultBaseDamagePerLevel() { return 0.1D; }

    @Override public double getDefaultRatioPercentPerLevel() { return 0.1D; }

    @Override public double getDefaultStandaloneBaseDamage() { return 8.28D; }

    // Anciens réglages par défaut (12 / 72 %, autonome 4.8).
    @Override
    public Map<String, Double> getLegacyDefaultValues() {
        return Map.of("base_damage", 12.0D, "ratio_percent", 72.0D, "standalone_base_damage", 4.8D);
    }

    @Override public double getDefaultProjectileRange() { return 24.0D; }

    @Override public String getDefaultCastAnimation() { return "cast_weave"; }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty(KEY_SPEED, DEFAULT_SPEED);
        entry.addProperty(KEY_IMPRISON, DEFAULT_IMPRISON_TICKS);
        entry.addProperty(KEY_DROWN_INTERVAL, DEFAULT_DROWN_INTERVAL);
        entry.addProperty(KEY_LIFT, DEFAULT_LIFT);
        entry.addProperty(KEY_BURST_RADIUS, DEFAULT_BURST_RADIUS);
        entry.addProperty(KEY_BURST_PERCENT, DEFAULT_BURST_PERCENT);
        entry.addProperty(KEY_BURST_KNOCKBACK, DEFAULT_BURST_KNOCKBACK);
    }

    @Override
    public JsonObject getDefaultMilestones() {
        // Niv 10 → éclatement de la bulle (AoE + recul).
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", MILESTONE_BURST);
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_BURST.equals(effectId)) {
            // Radius and damage percent go through the clamped getters, so the text shows 2.5 and
            // 30 with defaults.
            return Component.m_237110_("spell.aylelrpgspells.water_bubble.milestone.burst",
                    fmt(getBurstRadius()), fmt(getBurstDamagePercent()));
        }
        return ISpellDefinition.super.getMilestoneDescription(effectId);
    }

    /**
     * Burst values are floored at 0 with no upper bound; a negative config value reads as 0.
     */
    public double getBurstRadius() { return Math.max(0.0D, JsonConfigManager.getSpellDouble(ID, KEY_BURST_RADIUS, DEFAULT_BURST_RADIUS)); }

    public double getBurstDamagePercent() { return Math.max(0.0D, JsonConfigManager.getSpellDouble(ID, KEY_BURST_PERCENT, DEFAULT_BURST_PERCENT)); }

    public double getBurstKnockbackStrength() { return Math.max(0.0D, JsonConfigManager.getSpellDouble(ID, KEY_BURST_KNOCKBACK, DEFAULT_BURST_KNOCKBACK)); }

    /**
     * Speed is floored at 0.05 blocks per tick, so the bubble is never launched with zero or
     * negative speed.
     */
    public float getProjectileSpeed() { return (float) Math.max(0.05D, JsonConfigManager.getSpellDouble(ID, KEY_SPEED, DEFAULT_SPEED)); }

    /**
     * Imprisonment and drown interval are at least 1 tick; the interval floor also keeps
     * getDrownStrikeCount from dividing by zero.
     */
    public int getImprisonDurationTicks() { return Math.max(1, JsonConfigManager.getSpellInt(ID, KEY_IMPRISON, DEFAULT_IMPRISON_TICKS)); }

    public int getDrownIntervalTicks() { return Math.max(1, JsonConfigManager.getSpellInt(ID, KEY_DROWN_INTERVAL, DEFAULT_DROWN_INTERVAL)); }

    public double getLevitationHeight() { return Math.max(0.0D, JsonConfigManager.getSpellDouble(ID, KEY_LIFT, DEFAULT_LIFT)); }

    /** Nombre de dégâts de noyade sur la durée = durée / intervalle (un début de tranche compte). */
    public int getDrownStrikeCount(int durationTicks) {
        int interval = getDrownIntervalTicks();
        // Ceiling division with both operands floored at 1: 40 ticks at an interval of 10 give 4
        // strikes, 45 give 5, and 0 ticks count as 1 tick for 1 strike.
        return Math.max(1, (Math.max(1, durationTicks) + interval - 1) / interval);
    }

    @Override
    public Object[] getDescriptionArgs() {
        // The level-less form reports the values for level 1.
        return getDescriptionArgs(1);
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // The first argument is the range at this level and the second is the imprisonment in
        // seconds: 40 ticks give 2.
        return new Object[] {
                fmt(getProjectileRange(spellLevel)),
                fmt(getImprisonDurationTicks() / 20.0D)      // %2$s = durée d'emprisonnement en secondes
        };
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // Reads the duration once so both lines agree; with defaults the drowning line shows 4
        // strikes over 2 seconds.
        int durationTicks = getImprisonDurationTicks();
        return List.of(
                Component.m_237110_(
                        "spell.aylelrpgspells.water_bubble.grimoire.drowning",
                        getDrownStrikeCount(durationTicks),
                        fmt(durationTicks / 20.0D)),
                Component.m_237110_(
                        "spell.aylelrpgspells.water_bubble.grimoire.imprison",
                        fmt(durationTicks / 20.0D)));
    }

    private static String fmt(double v) {
        // Whole numbers print without decimals (2.0 as 2). Other values print with two decimals in
        // the root locale, then lose trailing zeros (2.5 as 2.50, then 2.5), so the decimal mark
        // is always a dot.
        if (v == Math.rint(v)) return String.valueOf((long) v);
        return String.format(Locale.ROOT, "%.2f", v).replaceAll("0+$", "");
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        Level level = player.m_9236_();
        if (level.m_5776_()) return;

        WaterBubbleProjectile bubble = new WaterBubbleProjectile(level, player, spellLevel);
        // Tir depuis la main droite, portée figée au lancement.
        double chargeRange = getProjectileRange(spellLevel);
        Vec3 muzzle = SpellProjectileLauncher.shootLockedFromRightHand(player, bubble, chargeRange, getProjectileSpeed());
        // The limit is measured from the muzzle point the launcher returns and adds one block: a
        // 24-block range becomes 25.
        bubble.setRange(muzzle, chargeRange + 1.0D); // marge d'un bloc sur la portée
        // Effet visuel diffusé aux joueurs proches (64 blocs).
        ModNetwork.CHANNEL.send(
                PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        player.m_20185_(), player.m_20188_(), player.m_20189_(), 64.0, level.m_46472_())),
                new SpellCastEffectPacket(
                        ID, player.m_20185_(), player.m_20188_(), player.m_20189_()));
        level.m_7967_(bubble);
    }

    @Override
    public SoundEvent getCastSound() { return ModSounds.MAGE_WATER_BUBBLE_CAST.get(); }

    @Override
    public float getCastSoundVolume() { return 1.0F; }

    @Override
    public float getCastSoundPitch() { return 1.0F; }

    /** Bleu clair des bulles. */
    private static final DustParticleOptions LIGHT_WATER =
            new DustParticleOptions(new Vector3f(0.62F, 0.91F, 1.0F), 0.9F);

    /** Eau au cast : bulles qui montent + poussière bleu clair. */
    @Override
    public void spawnCastParticles(Level level, double x, double y, double z) {
        // Eight spawns of the first particle type, with horizontal offsets centred on x and z by
        // subtracting 0.5 before scaling by 0.6, each with an upward speed of 0.04.
        for (int i = 0; i < 8; i++) {
            level.m_7106_(ParticleTypes.f_123772_,
                    x + (level.f_46441_.m_188500_() - 0.5D) * 0.6D, y - 0.2D + level.f_46441_.m_188500_() * 0.4D,
                    z + (level.f_46441_.m_188500_() - 0.5D) * 0.6D, 0.0D, 0.04D, 0.0D);
        }
        // Four light-blue dust spawns, all at y - 0.2, with a narrower 0.5 horizontal scale and a
        // slower 0.03 upward speed.
        for (int i = 0; i < 4; i++) {
            level.m_7106_(LIGHT_WATER,
                    x + (level.f_46441_.m_188500_() - 0.5D) * 0.5D, y - 0.2D,
                    z + (level.f_46441_.m_188500_() - 0.5D) * 0.5D, 0.0D, 0.03D, 0.0D);
        }
    }

    @Override public List<String> getExtraTooltipLines() { return List.of("spell.aylelrpgspells.water_bubble.tooltip.classes"); }

    @Override
    public ResourceLocation getIconTexture() {
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/spells/water_bubble.png");
    }

    /**
     * Returns the shared list that WaterGeyserSpellDefinition also returns, so editing it changes
     * both spells.
     */
    @Override
    public List<String> getAllowedCardIds() { return ALLOWED_CARD_IDS; }

    private WaterBubbleSpellDefinition() {}
}
