/*
 * Wraps LevelingBridge's notoriety calls for the spell master NPC type. It turns book rarity and
 * fusion results into points, awards them with a level-up message, and picks greeting milestones.
 * Greeting progress is kept in the player's persistent data and advances one milestone per call.
 */
package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Règles de notoriété du PNJ maître des sorts : points de transmutation et de
 * fusion, annonces de niveau et salutations par palier.
 */
public final class SpellMasterNotorietyRules {

    /**
     * Every bridge call is passed this key to select this NPC's notoriety track.
     */
    public static final String NPC_TYPE = "spell_master";
    /** Cadence des salutations : un palier tous les 5 niveaux de notoriété. */
    public static final int GREETING_MILESTONE_STEP = 5;
    /** Plafond des paliers de salutation. */
    public static final int GREETING_MILESTONE_MAX = 30;

    /** Clé du dernier palier vu, dans le sous-tag {@code PlayerPersisted} des données persistantes du joueur. */
    private static final String GREETING_SEEN_KEY = "CalnotiaRPGSpellsMogtharGreetingMilestone";

    private SpellMasterNotorietyRules() {
    }

    public static long transmutationPoints(TooltipStyle.Rarity bookRarity) {
        // Points are requested for a single book of the given rarity, passed by enum name.
        return LevelingBridge.notorietyPointsForItems(NPC_TYPE, bookRarity.name(), 1L);
    }

    public static long fusionPoints(TooltipStyle.Rarity sourceRarity, int targetUpgradeLevel, boolean success) {
        return LevelingBridge.notorietyPointsForFusion(NPC_TYPE, sourceRarity.name(), targetUpgradeLevel, success);
    }

    public static int getLevel(ServerPlayer player) {
        return LevelingBridge.getNpcNotorietyLevel(player, NPC_TYPE);
    }

    public static void sync(ServerPlayer player) {
        LevelingBridge.syncNpcNotoriety(player, NPC_TYPE);
    }

    public static void award(ServerPlayer player, long points) {
        // Non-positive points, or no LevelingBridge, award nothing and send no message.
        if (points <= 0 || !LevelingBridge.isLoaded()) return;
        int[] result = LevelingBridge.addNpcNotorietyPoints(player, NPC_TYPE, points);
        // result[1] is taken as the new level and is announced only when it is higher than
        // result[0].
        if (result[1] > result[0]) {
            player.m_213846_(Component.m_237110_(
                    "message.aylelrpgspells.spell_master.notoriety_level",
                    result[1]).m_130940_(ChatFormatting.GOLD));
        }
    }

    /**
     * Détermine la salutation à afficher.
     * <p>
     * Le niveau de notoriété est planché au multiple de {@link #GREETING_MILESTONE_STEP}
     * inférieur puis borné à {@link #GREETING_MILESTONE_MAX}. Si ce palier dépasse le
     * dernier palier vu, le curseur avance d'un seul pas et {@code {palier, palier}}
     * est renvoyé ; sinon {@code {0, dernier palier vu}}. Renvoie {@code {0, 0}}
     * si LevelingBridge n'est pas chargé.
     */
    public static int[] pickGreeting(ServerPlayer player) {
        // Without LevelingBridge no greeting milestone applies and nothing is stored.
        if (!LevelingBridge.isLoaded()) return new int[]{0, 0};
        int level = getLevel(player);
        // Level 17 gives 15 and level 42 gives 30, since the floor of 40 is capped.
        int reached = Math.min(GREETING_MILESTONE_MAX,
                (level / GREETING_MILESTONE_STEP) * GREETING_MILESTONE_STEP);
        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.m_128469_("PlayerPersisted");
        int seen = persisted.m_128451_(GREETING_SEEN_KEY);
        // Milestones are never skipped: with 15 reached and 5 seen, this call returns {10, 10} and
        // the next one returns {15, 15}. After that, calls return {0, 15}.
        if (reached > seen) {
            int next = seen + GREETING_MILESTONE_STEP;
            persisted.m_128405_(GREETING_SEEN_KEY, next);
            // The sub-tag is written back to the player's data after the update so the new
            // milestone is stored.
            data.m_128365_("PlayerPersisted", persisted);
            return new int[]{next, next};
        }
        return new int[]{0, seen};
    }
}
