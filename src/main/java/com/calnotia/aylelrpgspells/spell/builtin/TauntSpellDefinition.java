/*
 * Defines the taunt spell as a single shared definition. Every tunable value is read from
 * JsonConfigManager when needed, clamped, and used both for displayed text and for the cast
 * itself. When a cast completes, the spell broadcasts a gesture and gathers nearby enemies that
 * pass the distance, affect and optional line-of-sight checks. It forces each one onto the caster,
 * either through LevelingBridge or by setting the mob's target directly, and reports each success
 * to SpellProgressionManager. Milestones at levels 10 and 20 lengthen the taunt and add a
 * damage-reduction grant that lasts the same number of ticks.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.Item;

/**
 * Provocation (TAUNT) — sort DÉFENSIF physique. Force tous les ennemis
 * proches à attaquer le joueur, et (niv. 20) confère une résistance aux
 * dégâts le temps de l'effet. L'aggro passe par l'API Leveling quand elle
 * est chargée, par {@code Mob.setTarget} sinon.
 */
public class TauntSpellDefinition implements ISpellDefinition {

    /**
     * The only instance, since the constructor is private; callers register and use this object.
     */
    public static final TauntSpellDefinition INSTANCE = new TauntSpellDefinition();

    public static final String ID = "taunt";
    /**
     * getAllowedCardIds returns this list as is, and List.of makes it unmodifiable.
     */
    public static final List<String> ALLOWED_CARD_IDS =
            List.of("guerrier", "paladin", "chevalier", "templier");

    /**
     * These ids must match the values written by getDefaultMilestones and the ids tested through
     * hasMilestone.
     */
    public static final String MILESTONE_EXTRA_DURATION = "extra_duration";
    public static final String MILESTONE_GUARD = "guard";

    public static final String GESTURE = "cast_taunt";

    /**
     * Each default is used twice: as the fallback in the getters and as the value written by
     * addSpecificConfigDefaults. Durations are in ticks, and the display code divides them by
     * 20.0, so 200 shows as 10 seconds.
     */
    private static final double DEFAULT_RADIUS = 30.0;
    private static final int DEFAULT_DURATION = 200;
    private static final int DEFAULT_EXTRA_DURATION = 40;
    private static final double DEFAULT_GUARD_PERCENT = 5.0;

    private TauntSpellDefinition() {
        // singleton
    }

    @Override
    public String getId() { return ID; }

    @Override
    public String getNameKey() { return "spell.aylelrpgspells.taunt.name"; }

    @Override
    public String getDescriptionKey() { return "spell.aylelrpgspells.taunt.desc"; }

    @Override
    public String getGrimoireDescriptionKey() {
        return "spell.aylelrpgspells.taunt.grimoire_desc";
    }

    @Override
    public SpellElementType getElement() { return SpellElementType.PHYSIQUE; }

    @Override
    public Item getSpellItem() { return ModItems.TAUNT_BOOK.get(); }

    @Override
    public int getRequiredLevel() { return 1; }

    @Override
    public boolean usesEndurance() { return true; }

    @Override
    public boolean isDefaultPhysical() { return true; }

    @Override
    public String getDefaultCastAnimation() { return ""; }

    /**
     * Costs and the cooldown are looked up in config on each call, with the literal fallbacks
     * shown.
     */
    @Override
    public int getManaCost() { return JsonConfigManager.getSpellInt(ID, "mana_cost", 20); }

    @Override
    public int getHungerCost() { return JsonConfigManager.getSpellInt(ID, "hunger_cost", 2); }

    @Override
    public int getCooldownTicks() {
        return JsonConfigManager.getSpellInt(ID, "cooldown_ticks", 400);
    }

    @Override
    public int getCastDurationTicks() { return 0; }

    // =====================================================================
    // Config spécifique
    // =====================================================================

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // These keys must match those read by getRadius, getTauntTicks, getGuardPercent and
        // onCastComplete, or the written defaults would be ignored.
        entry.addProperty("radius_blocks", DEFAULT_RADIUS);
        entry.addProperty("taunt_duration_ticks", DEFAULT_DURATION);
        entry.addProperty("extra_duration_ticks", DEFAULT_EXTRA_DURATION);
        entry.addProperty("guard_damage_reduction_percent", DEFAULT_GUARD_PERCENT);
        entry.addProperty("requires_line_of_sight", true);
    }

    /** Rayon des ennemis provoqués, en blocs. */
    public double getRadius() {
        // Clamped to the range 4 to 64 blocks, so a configured 100 gives 64 and a configured 2
        // gives 4.
        return Math.max(4.0, Math.min(64.0, JsonConfigManager.getSpellDouble(ID, "radius_blocks", DEFAULT_RADIUS)));
    }

    /** Durée d'aggro en ticks (palier 10 ajoute {@code extra_duration_ticks}). */
    public int getTauntTicks(int spellLevel) {
        // The base is at least 20 ticks. The extra applies only at the extra_duration milestone
        // and is never negative, so with the defaults the result is 200 + 40 = 240 ticks, shown as
        // 12 seconds.
        int base = Math.max(20, JsonConfigManager.getSpellInt(ID, "taunt_duration_ticks", DEFAULT_DURATION));
        int extra = hasMilestone(MILESTONE_EXTRA_DURATION, spellLevel)
                ? Math.max(0, JsonConfigManager.getSpellInt(ID, "extra_duration_ticks", DEFAULT_EXTRA_DURATION)) : 0;
        return base + extra;
    }

    public double getGuardPercent() {
        // Clamped to the range 0 to 50, so a negative config value yields no reduction and
        // anything above 50 is capped at 50.
        return Math.max(0, Math.min(50, JsonConfigManager.getSpellDouble(ID, "guard_damage_reduction_percent", DEFAULT_GUARD_PERCENT)));
    }

    // =====================================================================
    // Paliers
    // =====================================================================

    @Override
    public JsonObject getDefaultMilestones() {
        // Keys are spell levels written as strings and values are the effect ids that hasMilestone
        // looks up.
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", MILESTONE_EXTRA_DURATION);
        milestones.addProperty("20", MILESTONE_GUARD);
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        // Shows the extra time in seconds using the same clamp as getTauntTicks: the default 40
        // ticks becomes 2.0, which fmt prints as "2".
        if (MILESTONE_EXTRA_DURATION.equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.taunt.milestone.extra_duration",
                    fmt(Math.max(0, JsonConfigManager.getSpellInt(ID, "extra_duration_ticks", DEFAULT_EXTRA_DURATION)) / 20.0));
        }
        if (MILESTONE_GUARD.equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.taunt.milestone.guard", fmt(getGuardPercent()));
        }
        // Unknown effect ids fall back to the interface's default description.
        return ISpellDefinition.super.getMilestoneDescription(effectId);
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // The capacity of 2 matches the most lines this method can add: the radius and duration
        // line, plus the guard line once that milestone is reached.
        List<Component> lines = new ArrayList<>(2);
        lines.add(Component.m_237110_("spell.aylelrpgspells.taunt.grimoire.taunt",
                fmt(getRadius()), fmt(getTauntTicks(spellLevel) / 20.0)));
        if (hasMilestone(MILESTONE_GUARD, spellLevel)) {
            lines.add(Component.m_237110_("spell.aylelrpgspells.taunt.grimoire.guard", fmt(getGuardPercent())));
        }
        return lines;
    }

    @Override
    public Object[] getDescriptionArgs() {
        // Without a level, the arguments are computed as for level 1, so the extra-duration
        // milestone is not counted.
        return getDescriptionArgs(1);
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        return new Object[]{fmt(getRadius()), fmt(getTauntTicks(spellLevel) / 20.0)};
    }

    // =====================================================================
    // Cast
    // =====================================================================

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // Duration, radius and the sight flag are read once before the loop, so every mob in this
        // cast gets the same values.
        ServerLevel level = player.m_284548_();
        SpellCastManager.broadcastGesture(player, GESTURE);
        int ticks = getTauntTicks(spellLevel);
        double radius = getRadius();
        boolean needsSight = JsonConfigManager.getSpellBoolean(ID, "requires_line_of_sight", true);
        // Boîte englobante puis contrôle exact en distance² ; la ligne de
        // vue n'est vérifiée que pour les candidats restants.
        for (Mob mob : level.m_45976_(Mob.class,
                player.m_20191_().m_82400_(radius))) {
            // Only mobs that implement Enemy and pass the m_6084_ check are considered; other mobs
            // inside the box are skipped.
            if (!(mob instanceof Enemy) || !mob.m_6084_()) {
                continue;
            }
            // The box inflated by the radius also reaches its corners, which lie farther than the
            // radius. Comparing squared distances drops those mobs without a square root; a radius
            // of 30 compares against 900.
            if (mob.m_20280_(player) > radius * radius) {
                continue;
            }
            if (!SpellCastManager.canAffect(player, mob)) {
                continue;
            }
            if (needsSight && !player.m_142582_(mob)) {
                continue;
            }
            // The Leveling path receives the tick count. The standalone path only sets the target
            // and receives no duration.
            boolean taunted = LevelingBridge.isLoaded()
                    ? LevelingBridge.applyTaunt(player, mob, ticks)
                    : setTargetStandalone(mob, player);
            // Progression is credited only for mobs actually taunted, not for every mob in range.
            if (taunted) {
                SpellProgressionManager.onSpellHit(player, this, mob);
            }
        }
        // The guard uses the same tick count as the taunt, so both end together.
        if (hasMilestone(MILESTONE_GUARD, spellLevel)) {
            LevelingBridge.grantTauntDamageReduction(player, ticks, getGuardPercent());
        }
        // The sound plays once per cast, one block above the caster's position, even when no enemy
        // was taunted.
        level.m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                SoundEvents.f_12363_, SoundSource.PLAYERS, 0.7f, 1.35f);
    }

    /**
     * Repli sans Leveling : {@code setTarget} vanilla ; renvoie vrai si le
     * mob a bien pris le joueur pour cible.
     */
    private static boolean setTargetStandalone(Mob mob, ServerPlayer player) {
        // The target is read back after setting it, and compared by reference, to confirm the mob
        // accepted the player. A mob that rejects the change counts as not taunted.
        mob.m_6710_(player);
        return mob.m_5448_() == player;
    }

    // =====================================================================
    // Codex
    // =====================================================================

    @Override
    public List<String> getExtraTooltipLines() {
        return List.of("spell.aylelrpgspells.taunt.tooltip.classes");
    }

    @Override
    public ResourceLocation getIconTexture() {
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/spells/taunt.png");
    }

    @Override
    public List<String> getAllowedCardIds() { return ALLOWED_CARD_IDS; }

    private static String fmt(double value) {
        // Whole values print without decimals and the rest with one decimal. Locale.ROOT forces a
        // dot as the separator, so 12.0 prints as "12" and 1.75 as "1.8".
        return value == Math.floor(value)
                ? String.valueOf((long) value)
                : String.format(Locale.ROOT, "%.1f", value);
    }
}
