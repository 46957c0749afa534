/*
 * Defines the frost path spell as one shared instance with a cast time of zero, so its effect
 * starts as soon as the cast is triggered. Identity, costs and damage defaults are fixed here.
 * Wave radius, glide distance, root duration and stack count come from the frost_path config
 * entry, each clamped to a fixed range. Milestones at levels 10 and 20 swap in longer glide and
 * root values. The cast itself does no work here: it hands the player, this definition and the
 * level to FrostSpellManager.startPath.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.handler.FrostSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;

/**
 * Empreinte de givre (Mage) : sort instantané qui lance un chemin de givre
 * (vague autour du mage, glisse, racine et stacks de givre).
 */
public class FrostPathSpellDefinition implements ISpellDefinition {

    /**
     * The only instance; the constructor is private.
     */
    public static final FrostPathSpellDefinition INSTANCE = new FrostPathSpellDefinition();

    public static final String ID = "frost_path";
    public static final List<String> ALLOWED_CARD_IDS = List.of("mage_givre");

    /** Milestone niv. 10 : glisse plus loin. */
    public static final String MILESTONE_LONG_GLIDE = "frost_long_glide";
    /** Milestone niv. 20 : racine plus longue. */
    public static final String MILESTONE_LONG_ROOT = "frost_long_root";

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return "spell.aylelrpgspells.frost_path.name"; }
    @Override public String getDescriptionKey() { return "spell.aylelrpgspells.frost_path.desc"; }
    @Override public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells.frost_path.grimoire_desc"; }
    @Override public SpellElementType getElement() { return SpellElementType.GIVRE; }
    @Override public Item getSpellItem() { return ModItems.FROST_PATH_BOOK.get(); }
    @Override public int getRequiredLevel() { return 1; }
    /**
     * Costs and cooldown come from config, with fallbacks of 25, 2 and 500 ticks; 500 ticks is 25
     * seconds.
     */
    @Override public int getManaCost() { return JsonConfigManager.getSpellInt(ID, "mana_cost", 25); }
    @Override public int getHungerCost() { return JsonConfigManager.getSpellInt(ID, "hunger_cost", 2); }
    @Override public int getCooldownTicks() { return JsonConfigManager.getSpellInt(ID, "cooldown_ticks", 500); }
    /**
     * Zero ticks makes the spell instant.
     */
    @Override public int getCastDurationTicks() { return 0; }

    @Override public double getDefaultBaseDamage() { return 9.2; }
    @Override public double getDefaultRatioPercent() { return 92.0; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.1; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.1; }
    @Override public double getDefaultStandaloneBaseDamage() { return 4.6; }
    @Override public String getDefaultCastAnimation() { return "cast_frost_path"; }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // These keys must match the ones the getters below read, and both sides use the same
        // defaults.
        entry.addProperty("wave_radius_blocks", 4.5);
        entry.addProperty("glide_distance_blocks", 8.0);
        entry.addProperty("glide_distance_milestone_blocks", 11.0);
        entry.addProperty("root_duration_ticks", 40);
        entry.addProperty("root_duration_milestone_ticks", 50);
        entry.addProperty("frost_stacks", 1);
    }

    public double getWaveRadius() {
        // Clamped to 1..12 blocks, so a configured 20 reads as 12 and a configured 0 reads as 1.
        return Math.max(1.0, Math.min(12.0,
                JsonConfigManager.getSpellDouble(ID, "wave_radius_blocks", 4.5)));
    }

    public double getGlideDistance(int spellLevel) {
        // The milestone key replaces the base key once the level reaches it. Either value then
        // goes through the same clamp.
        double base = hasMilestone(MILESTONE_LONG_GLIDE, spellLevel)
                ? JsonConfigManager.getSpellDouble(ID, "glide_distance_milestone_blocks", 11.0)
                : JsonConfigManager.getSpellDouble(ID, "glide_distance_blocks", 8.0);
        // Glide is kept within 1..24 blocks; for example, a configured 30 reads as 24.
        return Math.max(1.0, Math.min(24.0, base));
    }

    public int getRootTicks(int spellLevel) {
        int ticks = hasMilestone(MILESTONE_LONG_ROOT, spellLevel)
                ? JsonConfigManager.getSpellInt(ID, "root_duration_milestone_ticks", 50)
                : JsonConfigManager.getSpellInt(ID, "root_duration_ticks", 40);
        // Ticks are kept within 0..200, which is at most 10 seconds. The defaults of 40 and 50
        // give 2 s and 2.5 s.
        return Math.max(0, Math.min(200, ticks));
    }

    /** Stacks de givre posés. */
    public int getFrostStacks() {
        // Floored at 0, so a configured 0 lays no stacks.
        return Math.max(0, JsonConfigManager.getSpellInt(ID, "frost_stacks", 1));
    }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject ms = new JsonObject();
        // Level 10 lengthens the glide, and level 20 lengthens the root.
        ms.addProperty("10", MILESTONE_LONG_GLIDE);
        ms.addProperty("20", MILESTONE_LONG_ROOT);
        return ms;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_LONG_GLIDE.equals(effectId)) {
            // The value comes straight from config rather than through getGlideDistance; the
            // default 11.0 is shown as 11.
            return Component.m_237110_("spell.aylelrpgspells.frost_path.milestone.long_glide",
                    fmt(JsonConfigManager.getSpellDouble(ID, "glide_distance_milestone_blocks", 11.0)));
        }
        if (MILESTONE_LONG_ROOT.equals(effectId)) {
            // Ticks divided by 20.0 give seconds, so the default of 50 is shown as 2.5.
            return Component.m_237110_("spell.aylelrpgspells.frost_path.milestone.long_root",
                    fmt(JsonConfigManager.getSpellInt(ID, "root_duration_milestone_ticks", 50) / 20.0));
        }
        return ISpellDefinition.super.getMilestoneDescription(effectId);
    }

    /**
     * With no level given, the spell is described as at level 1.
     */
    @Override public Object[] getDescriptionArgs() { return getDescriptionArgs(1); }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Four positional arguments: radius, stacks, root time in seconds and glide distance. The
        // last two depend on which milestones this level has reached.
        return new Object[] {
                fmt(getWaveRadius()),
                getFrostStacks(),
                fmt(getRootTicks(spellLevel) / 20.0),
                fmt(getGlideDistance(spellLevel))
        };
    }

    private static String fmt(double v) {
        // Whole values drop their decimals (8.0 gives 8). Other values keep one decimal with a dot
        // separator under Locale.ROOT.
        if (v == Math.floor(v)) return String.valueOf((long) v);
        return String.format(Locale.ROOT, "%.1f", v);
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // Nothing happens when m_5776_() is true, so the path starts only where it is false.
        if (player.m_9236_().m_5776_()) return;
        // All the effect logic is in FrostSpellManager.startPath, which receives this definition
        // and the spell level.
        FrostSpellManager.startPath(player, this, spellLevel);
    }

    @Override public SoundEvent getCastSound() { return SoundEvents.f_276532_; }
    @Override public float getCastSoundVolume() { return 1.0f; }
    @Override public float getCastSoundPitch() { return 0.8f; }
    @Override public List<String> getExtraTooltipLines() {
        return List.of("spell.aylelrpgspells.frost_path.tooltip.classes");
    }
    @Override public ResourceLocation getIconTexture() {
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/spells/frost_path.png");
    }
    @Override public List<String> getAllowedCardIds() { return ALLOWED_CARD_IDS; }

    private FrostPathSpellDefinition() {}
}
