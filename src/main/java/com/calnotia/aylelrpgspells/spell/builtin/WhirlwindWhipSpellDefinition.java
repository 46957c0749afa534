/*
 * Defines the Whirlwind Whip spell as one shared instance: a spin around the caster whose length,
 * hit interval, knockback and slow percentage come from the spell's JSON config, each clamped to a
 * usable range. After the 10-tick cast, onCastComplete sends a cast-effect packet to nearby
 * players and starts WhirlwindWhipEntity, which runs the spin. Spin length and interval also feed
 * getHitCount, the grimoire lines and the description arguments, so all three show the timing the
 * config defines. The level-10 and level-20 milestones are only declared and described here.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.entity.WhirlwindWhipEntity;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;

/**
 * WHIRLWIND WHIP spell - a spinning lash around the caster. Spawns a
 * {@code WhirlwindWhipEntity} that spins for the configured duration and hits
 * every hit interval, with knockback and a movement slow.
 */
public class WhirlwindWhipSpellDefinition implements ISpellDefinition {

    /**
     * This is the only instance; the private constructor keeps every caller on this object.
     */
    public static final WhirlwindWhipSpellDefinition INSTANCE = new WhirlwindWhipSpellDefinition();
    /**
     * Used as the config section name in every lookup and as the icon file name.
     */
    public static final String ID = "whirlwind_whip";

    /** Grimoire pages on the Adventurer card. */
    public static final List<String> ALLOWED_CARD_IDS = List.of("adventurer");

    /**
     * Fallback spin length in ticks; the grimoire divides by 20, so 40 ticks shows as 2 seconds.
     */
    private static final int DEFAULT_SPIN_TICKS = 40;
    /**
     * Fallback ticks between hits; together with the 40-tick spin this gives 4 hits in
     * getHitCount.
     */
    private static final int DEFAULT_HIT_INTERVAL = 10;
    private static final double DEFAULT_KNOCKBACK = 0.35;
    /**
     * getMoveSlowPercent clamps this value to 0–100.
     */
    private static final double DEFAULT_MOVE_SLOW = 50.0; // percent

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return "spell.aylelrpgspells.whirlwind_whip.name"; }
    @Override public String getDescriptionKey() { return "spell.aylelrpgspells.whirlwind_whip.desc"; }
    @Override public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells.whirlwind_whip.grimoire_desc"; }
    @Override public SpellElementType getElement() { return SpellElementType.PHYSIQUE; }
    @Override public Item getSpellItem() { return ModItems.WHIRLWIND_WHIP_BOOK.get(); }

    @Override public int getRequiredLevel() { return 1; }
    /** Physique always costs endurance. */
    @Override public boolean usesEndurance() { return true; }

    /**
     * Read from config as is, with fallback 35 and no clamping.
     */
    @Override public int getManaCost() {
        return JsonConfigManager.getSpellInt(ID, "mana_cost", 35);
    }

    @Override public int getHungerCost() {
        return JsonConfigManager.getSpellInt(ID, "hunger_cost", 3);
    }

    @Override public int getCooldownTicks() {
        // Read as is, with a fallback of 700 ticks, which is 35 seconds at 20 ticks per second.
        return JsonConfigManager.getSpellInt(ID, "cooldown_ticks", 700);
    }

    /** 10-tick wind-up before the spin starts. */
    @Override public int getCastDurationTicks() { return 10; }

    @Override public double getDefaultBaseDamage() { return 5.28; }
    @Override public double getDefaultRatioPercent() { return 39.6; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.1; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.1; }
    @Override public double getDefaultStandaloneBaseDamage() { return 3.96; }
    @Override public Map<String, Double> getLegacyDefaultValues() {
        return Map.of("base_damage", 6.6, "ratio_percent", 49.5, "standalone_base_damage", 4.95);
    }
    @Override public boolean isDefaultPhysical() { return true; }
    /** Splash-zone radius (the spin hit area). */
    @Override public double getDefaultSplashRadius() { return 4.0; }
    @Override public double getDefaultSplashDamagePercent() { return 100.0; }

    /** Spin cast animation. */
    @Override public String getDefaultCastAnimation() { return "cast_whirl"; }

    // ==================== Whirlwind Whip-specific config ====================

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // Writes the defaults under the same keys the getters read, so a new config entry starts
        // with a 40-tick spin that hits every 10 ticks.
        entry.addProperty("spin_duration_ticks", DEFAULT_SPIN_TICKS);
        entry.addProperty("hit_interval_ticks", DEFAULT_HIT_INTERVAL);
        entry.addProperty("knockback_strength", DEFAULT_KNOCKBACK);
        entry.addProperty("move_slow_percent", DEFAULT_MOVE_SLOW);
    }

    public int getSpinDurationTicks() {
        // This getter and getHitIntervalTicks both raise config values below 1 up to 1, which also
        // keeps getHitCount from dividing by zero.
        return Math.max(1, JsonConfigManager.getSpellInt(ID, "spin_duration_ticks", DEFAULT_SPIN_TICKS));
    }

    public int getHitIntervalTicks() {
        return Math.max(1, JsonConfigManager.getSpellInt(ID, "hit_interval_ticks", DEFAULT_HIT_INTERVAL));
    }

    /** Total hits delivered = {@code ceil(spin_duration / interval)}. */
    public int getHitCount() {
        int spin = getSpinDurationTicks();
        int interval = getHitIntervalTicks();
        // Worked examples: 40 and 10 give (39 / 10) + 1 = 4, and 45 and 10 give (44 / 10) + 1 = 5.
        // A 1-tick spin gives 1 hit whatever the interval.
        return ((spin - 1) / interval) + 1;
    }

    @Override
    public double getKnockbackStrength() {
        // Negative config values become 0.0; this config-backed value replaces the interface's
        // knockback getter.
        return Math.max(0.0, JsonConfigManager.getSpellDouble(ID, "knockback_strength", DEFAULT_KNOCKBACK));
    }

    public double getMoveSlowPercent() {
        // Clamped to 0–100, so 150 reads as 100 and -10 reads as 0.
        return Math.max(0.0, Math.min(100.0,
                JsonConfigManager.getSpellDouble(ID, "move_slow_percent", DEFAULT_MOVE_SLOW)));
    }

    // ==================== Milestones ====================

    @Override
    public JsonObject getDefaultMilestones() {
        // Level 10 maps to "ward" and level 20 to MILESTONE_REFLECT; this class only describes
        // both.
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", "ward");
        milestones.addProperty("20", MILESTONE_REFLECT);
        return milestones;
    }

    /** Level-20 milestone id. */
    public static final String MILESTONE_REFLECT = "reflect";

    @Override
    public Component getMilestoneDescription(String effectId) {
        if ("ward".equals(effectId)) {
            return Component.m_237115_("spell.aylelrpgspells.whirlwind_whip.milestone.ward");
        }
        if (MILESTONE_REFLECT.equals(effectId)) {
            return Component.m_237115_("spell.aylelrpgspells.whirlwind_whip.milestone.reflect");
        }
        // Unknown ids fall back to the interface's default description.
        return ISpellDefinition.super.getMilestoneDescription(effectId);
    }

    // ==================== Visual / animation hooks ====================

    /** Grimoire description of the spin zone. */
    @Override public String getSplashDescriptionKey() {
        return "spell.aylelrpgspells.whirlwind_whip.grimoire.zone";
    }

    /** Hit count, per-hit interval and spin duration, plus the slow %. */
    @Override public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // Seconds are ticks divided by 20. With defaults the first line shows 4 hits, 0.5 s apart,
        // over 2 s, and the slow line shows "50".
        return List.of(
                Component.m_237110_("spell.aylelrpgspells.whirlwind_whip.grimoire.hits",
                        getHitCount(), fmt(getHitIntervalTicks() / 20.0), fmt(getSpinDurationTicks() / 20.0)),
                Component.m_237110_("spell.aylelrpgspells.whirlwind_whip.grimoire.slow",
                        fmt(getMoveSlowPercent()))
        );
    }
    /**
     * The level-less form delegates to level 1, although none of the arguments depend on the
     * level.
     */
    @Override public Object[] getDescriptionArgs() { return getDescriptionArgs(1); }
    @Override public Object[] getDescriptionArgs(int spellLevel) {
        // Argument order is spin seconds, splash radius, then hit-interval seconds; the radius
        // comes from getSplashRadius rather than from a whip-specific key.
        return new Object[]{ fmt(getSpinDurationTicks() / 20.0), fmt(getSplashRadius()), fmt(getHitIntervalTicks() / 20.0) };
    }
    private static String fmt(double v) {
        // Whole values drop their decimals, while other values keep one decimal with a dot
        // separator via Locale.ROOT.
        return v == Math.floor(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.1f", v);
    }

    /** Sends the cast effect to nearby players, then hands off to the Whirlwind Whip entity. */
    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        Level level = player.m_9236_();
        // Nothing below runs when level.m_5776_() is true, so in that case no packet is sent and
        // no entity is started.
        if (level.m_5776_()) return;
        // The effect point is 1.2 blocks above the player's position. The packet goes to players
        // within 64 blocks of that point in the level given by level.m_46472_().
        PacketDistributor.TargetPoint tp = new PacketDistributor.TargetPoint(
                player.m_20185_(), player.m_20186_() + 1.2, player.m_20189_(),
                64.0, level.m_46472_());
        // The packet carries the spell id and the same raised coordinates as the target point.
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> tp),
                new SpellCastEffectPacket("whirlwind_whip",
                        player.m_20185_(), player.m_20186_() + 1.2, player.m_20189_()));

        // Hands the caster, this definition and the spell level to the entity, which runs the spin
        // and its hits.
        WhirlwindWhipEntity.start(player, this, spellLevel);
    }

    @Override
    public SoundEvent getCastSound() {
        return SoundEvents.f_12317_;
    }

    @Override public float getCastSoundVolume() { return 1.0f; }
    /**
     * The cast sound plays at full volume and 0.6 pitch, below the normal 1.0.
     */
    @Override public float getCastSoundPitch() { return 0.6f; }

    /** Class-restriction tooltip line. */
    @Override
    public List<String> getExtraTooltipLines() {
        return List.of("spell.aylelrpgspells.whirlwind_whip.tooltip.classes");
    }

    /**
     * Icon path is {@code textures/spells/whirlwind_whip.png}.
     */
    @Override
    public ResourceLocation getIconTexture() {
        // The path is built from ID, so the expected texture path follows the spell id.
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells",
                "textures/spells/" + ID + ".png");
    }

    @Override
    public List<String> getAllowedCardIds() {
        return ALLOWED_CARD_IDS;
    }

    /**
     * Private so that INSTANCE stays the only object.
     */
    private WhirlwindWhipSpellDefinition() {}
}
