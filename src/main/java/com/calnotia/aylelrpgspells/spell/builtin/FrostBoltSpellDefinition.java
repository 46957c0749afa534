/*
 * Defines the frost bolt spell as one shared instance with a fixed identity, fixed costs and fixed
 * damage defaults, plus values read through JsonConfigManager under the frost_bolt key.
 * addSpecificConfigDefaults writes the spell-specific keys, and each getter reads the same key
 * with the same fallback and clamps it, so an out-of-range entry still gives a usable number.
 * Milestone checks on the spell level switch the stack count, and the milestone and description
 * methods format these values as arguments for translated text. When a cast completes, the spell
 * spawns a FrostBoltProjectile from a point beside the player, aims it through
 * SpellProjectileLauncher and plays the cast sound.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.entity.FrostBoltProjectile;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Projectile de givre (Mage) : lance un projectile qui pose des stacks de givre ;
 * milestones : double stack puis SHATTER.
 */
public class FrostBoltSpellDefinition implements ISpellDefinition {

    /**
     * The only instance. The constructor is private, so every caller shares this object, and it
     * keeps no per-cast state.
     */
    public static final FrostBoltSpellDefinition INSTANCE = new FrostBoltSpellDefinition();

    public static final String ID = "frost_bolt";
    /**
     * Immutable list holding the single card id this spell accepts.
     */
    public static final List<String> ALLOWED_CARD_IDS = List.of("mage_givre");

    /** Milestone niv. 10 : 2 stacks par touche au lieu de 1 (par défaut). */
    public static final String MILESTONE_DOUBLE_STACK = "frost_double_stack";
    /** Milestone niv. 20 : SHATTER. */
    public static final String MILESTONE_SHATTER = "frost_shatter";

    /**
     * Fallback speed used both when writing the defaults and when reading the config, so the two
     * values always match.
     */
    private static final double DEFAULT_SPEED = 0.7;

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return "spell.aylelrpgspells.frost_bolt.name"; }
    @Override public String getDescriptionKey() { return "spell.aylelrpgspells.frost_bolt.desc"; }
    @Override public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells.frost_bolt.grimoire_desc"; }
    @Override public SpellElementType getElement() { return SpellElementType.GIVRE; }
    @Override public Item getSpellItem() { return ModItems.FROST_BOLT_BOOK.get(); }
    @Override public int getRequiredLevel() { return 1; }

    /**
     * Costs and cooldown are looked up through JsonConfigManager on each call, falling back to 10,
     * 2 and 160 ticks when the key is absent.
     */
    @Override public int getManaCost()        { return JsonConfigManager.getSpellInt(ID, "mana_cost", 10); }
    @Override public int getHungerCost()      { return JsonConfigManager.getSpellInt(ID, "hunger_cost", 2); }
    /** 8 s de cooldown par défaut. */
    @Override public int getCooldownTicks()   { return JsonConfigManager.getSpellInt(ID, "cooldown_ticks", 160); }
    /**
     * Fixed rather than read from config: 20 ticks, which is one second at the 20 ticks per second
     * implied by the 160-tick, 8 s cooldown.
     */
    @Override public int getCastDurationTicks() { return 20; }

    @Override public double getDefaultBaseDamage()         { return 12.65; }
    @Override public double getDefaultRatioPercent()       { return 138.0; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.1; }
    @Override public double getDefaultRatioPercentPerLevel(){ return 0.1; }
    @Override public double getDefaultStandaloneBaseDamage(){ return 6.35; }

    @Override public double getDefaultProjectileRange() { return 24.0; }
    @Override public String getDefaultCastAnimation()    { return "cast_frost_bolt"; }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // Every key written here is read back by a getter below with the same default, so a key
        // renamed on only one side makes that getter look up a different entry.
        entry.addProperty("projectile_speed_blocks_per_tick", DEFAULT_SPEED);
        entry.addProperty("frost_stacks", 1);
        entry.addProperty("frost_stacks_milestone", 2);
        entry.addProperty("shatter_radius_blocks", 3.0);
        entry.addProperty("shatter_damage_percent", 30.0);
        entry.addProperty("shatter_frost_stacks", 1);
    }

    /** Vitesse du projectile en blocs/tick (minimum 0.05). */
    public float getProjectileSpeed() {
        // Clamped from below only: a configured 0.01 or a negative value becomes 0.05, so the bolt
        // always moves, and there is no upper limit.
        return (float) Math.max(0.05, JsonConfigManager.getSpellDouble(ID, "projectile_speed_blocks_per_tick", DEFAULT_SPEED));
    }

    /**
     * Stacks de givre posés par une touche. Valeur configurable (défaut 1),
     * passée à 2 si le milestone niv. 10 a été débloqué.
     */
    public int getFrostStacks(int spellLevel) {
        // Once the level reaches the milestone, the milestone key replaces the base key. Both
        // branches floor the count at 1, so a configured 0 still lays one stack.
        if (hasMilestone(MILESTONE_DOUBLE_STACK, spellLevel)) {
            return Math.max(1, JsonConfigManager.getSpellInt(ID, "frost_stacks_milestone", 2));
        }
        return Math.max(1, JsonConfigManager.getSpellInt(ID, "frost_stacks", 1));
    }

    public double getShatterRadius() {
        // The radius never drops below 0.5 blocks; for example, a configured 0.2 reads as 0.5.
        return Math.max(0.5, JsonConfigManager.getSpellDouble(ID, "shatter_radius_blocks", 3.0));
    }

    /** Pourcentage de dégâts du SHATTER. */
    public double getShatterDamagePercent() {
        // A negative percentage reads as 0, and there is no cap.
        return Math.max(0.0, JsonConfigManager.getSpellDouble(ID, "shatter_damage_percent", 30.0));
    }

    public int getShatterFrostStacks() {
        // Floored at 0, unlike getFrostStacks, which floors at 1, so a shatter can be set to lay
        // no stacks at all.
        return Math.max(0, JsonConfigManager.getSpellInt(ID, "shatter_frost_stacks", 1));
    }

    @Override
    public JsonObject getDefaultMilestones() {
        // Keys are spell levels written as strings: level 10 unlocks double stack and level 20
        // unlocks shatter.
        JsonObject ms = new JsonObject();
        ms.addProperty("10", MILESTONE_DOUBLE_STACK);
        ms.addProperty("20", MILESTONE_SHATTER);
        return ms;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_DOUBLE_STACK.equals(effectId)) {
            // The text uses the frost_stacks_milestone value read directly from config, not the
            // result of getFrostStacks.
            return Component.m_237110_("spell.aylelrpgspells.frost_bolt.milestone.double_stack",
                    JsonConfigManager.getSpellInt(ID, "frost_stacks_milestone", 2));
        }
        if (MILESTONE_SHATTER.equals(effectId)) {
            // Radius and percent pass through fmt, so the defaults 3.0 and 30.0 appear as 3 and
            // 30.
            return Component.m_237110_("spell.aylelrpgspells.frost_bolt.milestone.shatter",
                    fmt(getShatterRadius()), fmt(getShatterDamagePercent()), getShatterFrostStacks());
        }
        // Ids other than the two milestones fall through to the interface's default description.
        return ISpellDefinition.super.getMilestoneDescription(effectId);
    }

    /**
     * With no level given, the spell is described as at level 1.
     */
    @Override public Object[] getDescriptionArgs() { return getDescriptionArgs(1); }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Positional arguments: the formatted range first, then the stack count for this level,
        // which already includes the milestone.
        return new Object[] { fmt(getProjectileRange(spellLevel)), getFrostStacks(spellLevel) };
    }

    private static String fmt(double v) {
        // Whole numbers print without decimals, so 24.0 gives 24. Other values keep one decimal
        // under Locale.ROOT, so the separator is always a dot; for example, 2.5 gives 2.5.
        if (v == Math.floor(v)) return String.valueOf((long) v);
        return String.format(Locale.ROOT, "%.1f", v);
    }

    /**
     * Lance le projectile depuis les mains du joueur, à la vitesse configurée,
     * avec une portée de {@code range} + 1 bloc.
     */
    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        Level level = player.m_9236_();
        // Returns early when m_5776_() is true, so the bolt is spawned and the sound played only
        // where it is false.
        if (level.m_5776_()) return;

        FrostBoltProjectile bolt = new FrostBoltProjectile(level, player, spellLevel);

        double range = getProjectileRange(spellLevel);
        // 0.017453292 is pi/180, so the yaw from m_146908_ becomes radians before the Mth calls.
        float yawRad = player.m_146908_() * 0.017453292F;
        // The origin sits 1.25 blocks above m_20186_ and is shifted 0.6 blocks horizontally by
        // offsets that depend on the yaw.
        Vec3 screenCenterOrigin = new Vec3(
                player.m_20185_() - Mth.m_14031_(yawRad) * 0.6,
                player.m_20186_() + 1.25,
                player.m_20189_() + Mth.m_14089_(yawRad) * 0.6
        );
        // The launcher gets the origin, the level's range and the clamped speed, and the Vec3 it
        // returns is passed straight to setRange.
        Vec3 result = SpellProjectileLauncher.shootLockedFrom(
                player, bolt, screenCenterOrigin, range, getProjectileSpeed());
        // The reach is one block past the range; for example, a range of 24 becomes 25.
        bolt.setRange(result, range + 1.0);
        // The bolt is added to the level only after its range is set, so it enters the world
        // already configured.
        level.m_7967_(bolt);
        level.m_6269_(null, bolt, ModSounds.MAGE_FROST_BOLT_CAST.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    @Override public SoundEvent getCastSound()       { return SoundEvents.f_144243_; }
    @Override public float getCastSoundVolume()      { return 0.9f; }
    @Override public float getCastSoundPitch()       { return 1.6f; }
    @Override public List<String> getExtraTooltipLines() {
        return List.of("spell.aylelrpgspells.frost_bolt.tooltip.classes");
    }
    @Override public ResourceLocation getIconTexture() {
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/spells/frost_bolt.png");
    }
    @Override public List<String> getAllowedCardIds() { return ALLOWED_CARD_IDS; }

    /**
     * Private so that INSTANCE stays the only object of this class.
     */
    private FrostBoltSpellDefinition() {}
}
