/*
 * Defines the block-throw spell as a single instance that implements ISpellDefinition directly
 * rather than extending the mage base class. Because of that, it reads every tunable value from
 * JsonConfigManager under its own ID and formats numbers with its own fmt. The cast is split over
 * its lifetime: onCastStart asks WhipBlockEntity.grab to take a block, and onCastComplete calls
 * WhipBlockEntity.release. Both calls receive this instance, so the entity can read the speed,
 * fallback block, blacklist and rubble settings. The config defaults and the getter fallbacks
 * share the same constants, so the written file and the fallbacks stay identical.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.entity.WhipBlockEntity;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Jet de Bloc. Voir {@link WhipBlockEntity} pour la mecanique. */
public class WhipBlockThrowSpellDefinition implements ISpellDefinition {
    public static final WhipBlockThrowSpellDefinition INSTANCE = new WhipBlockThrowSpellDefinition();
    public static final String ID = "whip_block_throw";

    /**
     * Only the "adventurer" card may use this spell.
     */
    public static final List<String> ALLOWED_CARD_IDS = List.of("adventurer");

    /**
     * Each constant serves both as the default written to config and as the fallback in its
     * getter.
     */
    private static final double DEFAULT_SPEED = 1.6d;
    private static final double DEFAULT_MISS_COOLDOWN = 50.0d;
    private static final String DEFAULT_FALLBACK = "minecraft:stone";
    private static final double DEFAULT_RUBBLE_RADIUS = 2.0d;
    private static final double DEFAULT_RUBBLE_DAMAGE = 40.0d;

    public static final String MILESTONE_RUBBLE = "rubble";

    private WhipBlockThrowSpellDefinition() {}

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return "spell.aylelrpgspells.whip_block_throw.name"; }
    @Override public String getDescriptionKey() { return "spell.aylelrpgspells.whip_block_throw.desc"; }
    @Override public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells.whip_block_throw.grimoire_desc"; }
    @Override public SpellElementType getElement() { return SpellElementType.PHYSIQUE; }

    @Override public Item getSpellItem() { return ModItems.WHIP_BLOCK_THROW_BOOK.get(); }

    @Override public int getRequiredLevel() { return 1; }
    @Override public boolean usesEndurance() { return true; }

    /**
     * Mana, hunger and cooldown are read from config on every call, so edits apply without
     * rebuilding the instance. The cast duration below stays fixed at 20 ticks and cannot be
     * configured.
     */
    @Override public int getManaCost() { return JsonConfigManager.getSpellInt(ID, "mana_cost", 20); }
    @Override public int getHungerCost() { return JsonConfigManager.getSpellInt(ID, "hunger_cost", 3); }
    @Override public int getCooldownTicks() { return JsonConfigManager.getSpellInt(ID, "cooldown_ticks", 240); }
    @Override public int getCastDurationTicks() { return 20; }

    @Override public double getDefaultBaseDamage() { return 10.56d; }
    @Override public double getDefaultRatioPercent() { return 116.16d; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.10d; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.10d; }
    @Override public double getDefaultStandaloneBaseDamage() { return 8.45d; }
    /**
     * Returns a fixed map of three damage keys whose values sit above the current defaults, for
     * example base_damage 13.2 against the 10.56 from getDefaultBaseDamage.
     */
    @Override public Map<String, Double> getLegacyDefaultValues() {
        return Map.of("base_damage", 13.2d, "ratio_percent", 145.2d, "standalone_base_damage", 10.56d);
    }
    @Override public boolean isDefaultPhysical() { return true; }
    @Override public double getDefaultProjectileRange() { return 20.0d; }
    @Override public String getDefaultCastAnimation() { return "cast_catapult"; }
    @Override public int getDefaultStunDurationTicks() { return 20; }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("projectile_speed_blocks_per_tick", DEFAULT_SPEED);
        entry.addProperty("miss_cooldown_percent", DEFAULT_MISS_COOLDOWN);
        // The blacklist starts empty, so with default config isBlacklisted returns false before it
        // looks up any block.
        entry.add("block_blacklist", new JsonArray());
        entry.addProperty("fallback_block", DEFAULT_FALLBACK);
        entry.addProperty("rubble_radius_blocks", DEFAULT_RUBBLE_RADIUS);
        entry.addProperty("rubble_damage_percent", DEFAULT_RUBBLE_DAMAGE);
    }

    public double getRubbleRadius() {
        // Floored at 0.5 blocks with no upper limit; the default radius is 2.
        return Math.max(0.5d, JsonConfigManager.getSpellDouble(ID, "rubble_radius_blocks", DEFAULT_RUBBLE_RADIUS));
    }

    public double getRubbleDamagePercent() {
        return Math.max(0.0d, JsonConfigManager.getSpellDouble(ID, "rubble_damage_percent", DEFAULT_RUBBLE_DAMAGE));
    }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject milestones = new JsonObject();
        // The level 10 "stun" id has no case in getMilestoneDescription and falls through to the
        // interface default. Only the level 20 rubble id gets custom text here.
        milestones.addProperty("10", "stun");
        milestones.addProperty("20", MILESTONE_RUBBLE);
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_RUBBLE.equals(effectId)) {
            // Passes the radius and damage percent as text; the defaults give "2" and "40".
            return Component.m_237110_("spell.aylelrpgspells.whip_block_throw.milestone.rubble",
                    fmt(getRubbleRadius()), fmt(getRubbleDamagePercent()));
        }
        return ISpellDefinition.super.getMilestoneDescription(effectId);
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int skillLevel) {
        // The first line takes no arguments, and the second shows the clamped miss cooldown
        // percent, "50" by default.
        return List.of(
                Component.m_237115_("spell.aylelrpgspells.whip_block_throw.grimoire.copy"),
                Component.m_237110_("spell.aylelrpgspells.whip_block_throw.grimoire.miss", fmt(getMissCooldownPercent()))
        );
    }

    @Override
    public Object[] getDescriptionArgs() {
        // The version without a level reuses level 1, so both forms show the same range at level
        // 1.
        return getDescriptionArgs(1);
    }

    @Override
    public Object[] getDescriptionArgs(int skillLevel) {
        return new Object[]{ fmt(getProjectileRange(skillLevel)) };
    }

    private static String fmt(double value) {
        // Whole numbers print without a decimal part, so 2.0 becomes "2", while 116.16 becomes
        // "116.2". Locale.ROOT keeps the decimal point the same whatever the server locale.
        if (value == Math.floor(value)) {
            return String.valueOf((long) value);
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }

    @Override
    public void onCastStart(ServerPlayer player, int skillLevel) {
        // The grab happens when the cast begins and the throw when it completes, so the cast's 20
        // ticks run between the two calls.
        WhipBlockEntity.grab(player, this, skillLevel);
    }

    @Override
    public void onCastComplete(ServerPlayer player, int skillLevel) {
        WhipBlockEntity.release(player, this, skillLevel);
    }

    /**
     * The cast sound is played at a lowered pitch of 0.7 and a volume of 0.9.
     */
    @Override public SoundEvent getCastSound() { return SoundEvents.f_12317_; }
    @Override public float getCastSoundVolume() { return 0.9f; }
    @Override public float getCastSoundPitch() { return 0.7f; }

    @Override
    public List<String> getExtraTooltipLines() {
        return List.of("spell.aylelrpgspells.whip_block_throw.tooltip.classes");
    }

    @Override
    public ResourceLocation getIconTexture() {
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/spells/whip_block_throw.png");
    }

    @Override
    public List<String> getAllowedCardIds() { return ALLOWED_CARD_IDS; }

    public float getProjectileSpeed() {
        // Floored at 0.2 blocks per tick and narrowed to float for the entity; there is no upper
        // bound.
        return (float) Math.max(0.2d, JsonConfigManager.getSpellDouble(ID, "projectile_speed_blocks_per_tick", DEFAULT_SPEED));
    }

    public double getMissCooldownPercent() {
        // Held within 0..100 so the miss cooldown stays a valid share of the full cooldown.
        return Math.max(0.0d, Math.min(100.0d, JsonConfigManager.getSpellDouble(ID, "miss_cooldown_percent", DEFAULT_MISS_COOLDOWN)));
    }

    public BlockState getFallbackBlock() {
        // The config string is parsed on every call; when the parse gives null, the lookup is
        // skipped and Blocks.f_50069_ is used.
        ResourceLocation id = ResourceLocation.m_135820_(JsonConfigManager.getSpellString(ID, "fallback_block", DEFAULT_FALLBACK));
        Block block = id != null ? BuiltInRegistries.f_256975_.m_7745_(id) : Blocks.f_50069_;
        // If the registry lookup returns Blocks.f_50016_, the default state of Blocks.f_50069_ is
        // returned instead; otherwise the found block's default state is returned.
        return block == Blocks.f_50016_ ? Blocks.f_50069_.m_49966_() : block.m_49966_();
    }

    /** Liste noire : identifiants de blocs, ou tags de blocs prefixes par {@code #}. */
    public boolean isBlacklisted(BlockState state) {
        // The list is fetched on every check, so config changes take effect on the next throw.
        List<String> entries = JsonConfigManager.getSpellStringList(ID, "block_blacklist");
        if (entries.isEmpty()) return false;
        ResourceLocation blockId = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        for (String entry : entries) {
            // A leading "#" marks a tag. It is stripped before parsing, and a tag that does not
            // parse is skipped rather than matched.
            if (entry.startsWith("#")) {
                ResourceLocation tagId = ResourceLocation.m_135820_(entry.substring(1));
                if (tagId != null && state.m_204336_(TagKey.m_203882_(Registries.f_256747_, tagId))) return true;
            } else if (entry.equals(blockId.toString())) {
                return true;
            }
        }
        return false;
    }
}
