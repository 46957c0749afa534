/*
 * Tracks per-spell XP and levels: casts earn XP scaled by distance from the level's spawn point
 * and by the arcane ink bonus, and addSpellXp turns accumulated XP into levels along a
 * configurable power curve. Transmutation XP per rarity is also read here from config. A level-up
 * sends chat messages, updates the ranking, and the learned-spell data is always resynced to the
 * client.
 */
package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.capability.CapabilityEventHandler;
import com.calnotia.aylelrpgspells.capability.PlayerSpellCapability;
import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.data.PlayerSpellData;
import com.calnotia.aylelrpgspells.data.SpellRankingData;
import com.calnotia.aylelrpgspells.item.ArcaneInkItem;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;

public final class SpellProgressionManager {

    private SpellProgressionManager() {
    }

    /**
     * The cost is base × max(1, level)^exponent, at least 1. With the defaults, levels 0 and 1
     * need 130 and level 2 needs about 437.
     */
    public static double getXpForNextLevel(int currentLevel) {
        double base = JsonConfigManager.getSystemDouble("xp_curve_base", 130.0D);
        double exponent = JsonConfigManager.getSystemDouble("xp_curve_exponent", 1.75D);
        return Math.max(1.0D, base * Math.pow(Math.max(1, currentLevel), exponent));
    }

    public static long getTransmutationXp(TooltipStyle.Rarity bookRarity) {
        double[] defs = JsonConfigManager.DEFAULT_TRANSMUTE_XP;
        // The rarity ordinal indexes the default table, clamped to its last entry; configured
        // values are looked up by rarity name and floored at 0.
        long fallback = (long) defs[Math.min(bookRarity.ordinal(), defs.length - 1)];
        return Math.max(0L, (long) JsonConfigManager.getSystemDouble(
                "transmutation_xp_by_rarity", bookRarity.name(), fallback));
    }

    public static void onSpellHit(ServerPlayer caster, ISpellDefinition spell, LivingEntity target) {
        AssassinShadowManager.onSpellHit(caster, spell, target);
    }

    public static void onSpellBlockLatch(ServerPlayer caster, ISpellDefinition spell, double x, double z) {
    }

    public static void onSpellCast(ServerPlayer player, ISpellDefinition spell) {
        if (player == null || spell == null) return;
        double baseXp = spell.getCastXp();
        if (baseXp <= 0.0D) return;
        // The distance multiplier is applied first, and the arcane ink bonus is applied to the
        // scaled amount.
        addSpellXp(player, spell, ArcaneInkItem.applyBonus(player, baseXp * getDistanceMultiplier(player)));
    }

    public static double getDistanceMultiplier(ServerPlayer player) {
        // Outside a ServerLevel the multiplier is 1. Otherwise the config maps the squared
        // horizontal distance (x and z only) from spawn to a multiplier.
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return 1.0D;
        BlockPos spawn = serverLevel.m_220360_();
        double dx = player.m_20185_() - spawn.m_123341_();
        double dz = player.m_20189_() - spawn.m_123343_();
        return JsonConfigManager.getDistanceXpMultiplier((dx * dx) + (dz * dz));
    }

    public static void addSpellXp(ServerPlayer player, ISpellDefinition spell, double amount) {
        if (amount <= 0.0D) return;

        PlayerSpellData data = player.getCapability(PlayerSpellCapability.SPELL_DATA).orElse(null);
        if (data == null || !data.isKnown(spell.getId())) return;

        int level = data.getLevel(spell.getId());
        double xp = data.getXp(spell.getId()) + amount;
        int startLevel = level;
        double needed = getXpForNextLevel(level);

        // Leftover XP carries across levels. At level 1 with 100 XP, adding 500 gives 600, which
        // becomes level 2 with 470, then level 3 with about 33, where about 889 is needed next.
        while (xp >= needed) {
            xp -= needed;
            level++;
            needed = getXpForNextLevel(level);
        }

        data.setProgress(spell.getId(), level, xp);
        // The announcement and ranking update happen only on a real level change, but the client
        // sync runs after every grant.
        if (level > startLevel) {
            announceLevelUp(player, spell, startLevel, level);
            SpellRankingData.recordSpell(player, spell.getId(), level);
        }
        CapabilityEventHandler.syncLearnedSpellsToClient(player);
    }

    private static void announceLevelUp(ServerPlayer player, ISpellDefinition spell, int from, int to) {
        Component spellName = Component.m_237115_(spell.getNameKey())
                .m_130940_(spell.getElement().getChatColor());
        player.m_213846_(Component.m_237110_(
                        "message.aylelrpgspells.spell_level_up", spellName, to)
                .m_130940_(ChatFormatting.GOLD));
        for (Map.Entry<Integer, String> milestone : spell.getMilestones().entrySet()) {
            int at = milestone.getKey();
            // Milestones in the range (from, to] are announced, so a multi-level jump reports each
            // crossed milestone exactly once.
            if (at <= from || at > to) continue;
            player.m_213846_(Component.m_237110_(
                            "message.aylelrpgspells.spell_milestone",
                            spellName, spell.getMilestoneDescription(milestone.getValue()))
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
    }

    public static boolean isOwnedByAPlayer(LivingEntity entity) {
        // An entity counts as player-owned when it has a non-null owner or carries the
        // "aylelrpg_summoner" persistent tag, whatever that tag's value.
        if (entity instanceof OwnableEntity ownable && ownable.m_21805_() != null) return true;
        return entity.getPersistentData().m_128403_("aylelrpg_summoner");
    }
}
