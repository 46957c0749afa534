/*
 * Defines the water geyser spell, a targeted spell built on MageElementalSpellDefinition, as one
 * shared instance. Its config entry holds launch heights, the remous area values and the player
 * fall cap. The getters read these back and clamp them before they reach the milestone text and
 * description arguments. Once a target is chosen, the target is warned through
 * WaterMageSpellManager for the cast time. The cast itself is passed to
 * WaterMageSpellManager.castGeyser together with this definition.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.handler.WaterMageSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

/**
 * Geyser (mage d'Eau) : projette la cible en l'air. MILESTONES :
 * <ul>
 *   <li>10 — Remous : AoE autour de la cible (rayon, % des dégâts et envol
 *       secondaire configurables).</li>
 *   <li>20 — l'envol principal passe à launch_blocks_milestone (10 blocs par défaut).</li>
 * </ul>
 * Balance : la chute est PLAFONNÉE pour un joueur (10 % de vie max par défaut —
 * cf. getPlayerFallCapPercent) ; un monstre prend la chute complète.
 */
public class WaterGeyserSpellDefinition extends MageElementalSpellDefinition {

    public static final WaterGeyserSpellDefinition INSTANCE = new WaterGeyserSpellDefinition();

    public static final String ID = "water_geyser";

    public static final String MILESTONE_REMOUS = "water_geyser_remous";
    public static final String MILESTONE_HIGHER = "water_geyser_higher";

    private WaterGeyserSpellDefinition() {
        // Passes the id, the water element, fixed numbers, an animation name and a flag, whose
        // meanings are set by MageElementalSpellDefinition.
        super(ID, SpellElementType.EAU,
                25, 3, 300, 20,
                17.0D, 150.0D,
                8.5D, 16.0D,
                "cast_earth_spike", true);
    }

    @Override public Item getSpellItem() { return ModItems.WATER_GEYSER_BOOK.get(); }

    /** Mêmes cartes autorisées que la bulle d'eau. */
    @Override public List<String> getAllowedCardIds() {
        return WaterBubbleSpellDefinition.ALLOWED_CARD_IDS;
    }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("launch_blocks", 5.0D);
        entry.addProperty("launch_blocks_milestone", 10.0D);
        entry.addProperty("remous_radius_blocks", 2.0D);
        entry.addProperty("remous_damage_percent", 50.0D);
        entry.addProperty("remous_launch_blocks", 5.0D);
        // Plafond de l'envol pour un JOUEUR : la chute ne lui coûte au plus que
        // ce % de sa vie maximale (un monstre prend la chute complète).
        entry.addProperty("_comment_player_fall",
                "Joueur envole : la chute lui coute au plus ce % de sa vie maximale (les monstres prennent la chute complete).");
        // The _comment_player_fall string written just above only documents the config file; no
        // getter here reads it.
        entry.addProperty("player_fall_max_health_percent", 10.0D);
    }

    public double getLaunchBlocks() {
        // Launch heights are clamped to 1–30 blocks, so a config of 0 still lifts one block and 50
        // lifts 30.
        return Math.max(1.0D, Math.min(30.0D, num("launch_blocks", 5.0D)));
    }

    public double getLaunchBlocksMilestone() {
        return Math.max(1.0D, Math.min(30.0D, num("launch_blocks_milestone", 10.0D)));
    }

    public double getRemousRadius() {
        // The remous radius stays within 0.5–8 blocks; its damage percent has only a floor of 0,
        // while the secondary launch ranges from 0 to 30.
        return Math.max(0.5D, Math.min(8.0D, num("remous_radius_blocks", 2.0D)));
    }

    public double getRemousDamagePercent() {
        return Math.max(0.0D, num("remous_damage_percent", 50.0D));
    }

    public double getRemousLaunchBlocks() {
        return Math.max(0.0D, Math.min(30.0D, num("remous_launch_blocks", 5.0D)));
    }

    /** Plafond de l'envol pour un JOUEUR, % de sa vie max. */
    public double getPlayerFallCapPercent() {
        // Clamped to 0–100 percent of maximum health; the default of 10 means a player loses at
        // most a tenth of it to the fall.
        return Math.max(0.0D, Math.min(100.0D, num("player_fall_max_health_percent", 10.0D)));
    }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject m = new JsonObject();
        m.addProperty("10", MILESTONE_REMOUS);
        m.addProperty("20", MILESTONE_HIGHER);
        return m;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_REMOUS.equals(effectId)) {
            // Arguments go radius, secondary launch, then damage percent: 2, 5 and 50 with
            // defaults.
            return milestone("remous", fmt(getRemousRadius()), fmt(getRemousLaunchBlocks()), fmt(getRemousDamagePercent()));
        }
        if (MILESTONE_HIGHER.equals(effectId)) {
            return milestone("higher", fmt(getLaunchBlocksMilestone()));
        }
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Range at this level, base launch height and player fall cap; with defaults the last two
        // show 5 and 10.
        return new Object[]{fmt(getProjectileRange(spellLevel)), fmt(getLaunchBlocks()), fmt(getPlayerFallCapPercent())};
    }

    @Override
    protected void onTargetChosen(ServerPlayer player, int spellLevel, LivingEntity target) {
        // Avertissement sur la cible pendant le temps de cast.
        WaterMageSpellManager.warnGeyser(player, target, getCastTimeTicks());
    }

    /**
     * All gameplay is delegated to WaterMageSpellManager.castGeyser, which receives this
     * definition along with the caster, level and target.
     */
    @Override
    protected void cast(ServerPlayer player, int spellLevel, LivingEntity target) {
        WaterMageSpellManager.castGeyser(player, this, spellLevel, target);
    }
}
