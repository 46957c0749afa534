/*
 * Using this single-stack item on a block face spawns a SpellMasterEntity in the space next to
 * that face. The entity is turned to face the player who used the item and is given that player's
 * UUID and name as owner. The client only reports success, while the server checks for room,
 * creates and sets up the entity, adds it to the level, then uses up the item.
 */
package com.calnotia.aylelrpgspells.item;

import com.calnotia.aylelrpgspells.entity.ModEntities;
import com.calnotia.aylelrpgspells.entity.SpellMasterEntity;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class SpellMasterItem extends Item implements TooltipStyle.RarityStyledItem {
    private static final String KEY = "item.aylelrpgspells.spell_master";

    public SpellMasterItem() { super(new Properties().m_41487_(1)); }
    @Override public TooltipStyle.Rarity getRarity() { return TooltipStyle.Rarity.LEGENDAIRE; }
    @Override public Component m_7626_(ItemStack stack) { return TooltipStyle.buildTranslatedItemName(m_5524_(), getRarity()); }
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        TooltipStyle.addStandardTranslatedTooltip(tooltip, getRarity(),
                List.of(Component.m_237115_(KEY + ".tooltip.rp.1"), Component.m_237115_(KEY + ".tooltip.rp.2")),
                List.of(Component.m_237115_(KEY + ".tooltip.effect.1"), Component.m_237115_(KEY + ".tooltip.effect.2")));
    }
    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        Level level = ctx.m_43725_();
        // On the client the method returns at once; all spawning happens on the server.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        // The spawn position is the block next to the one clicked, on the side that was clicked.
        BlockPos pos = ctx.m_8083_().m_121945_(ctx.m_43719_());
        // Both this position and the one above it must pass the check, otherwise nothing spawns
        // and no item is used.
        if (!(level.m_46859_(pos) && level.m_46859_(pos.m_7494_()))) return InteractionResult.FAIL;
        SpellMasterEntity npc = ModEntities.SPELL_MASTER.get().m_20615_(level);
        if (npc == null) return InteractionResult.FAIL;
        Player player = ctx.m_43723_();
        Vec3 at = Vec3.m_82539_(pos);
        // Adding 180 degrees to the player's yaw turns the entity to face them; without a player
        // the yaw is 0.
        float yaw = player != null ? player.m_146908_() + 180f : 0f;
        npc.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0f);
        npc.m_5616_(yaw); npc.m_5618_(yaw);
        if (player != null) npc.setOwner(player.m_20148_(), player.m_7755_().getString());
        // Setup runs before the entity is added to the level, with the spawn type marked as
        // summoned.
        npc.m_6518_((ServerLevel) level, level.m_6436_(pos), MobSpawnType.MOB_SUMMONED, null, null);
        level.m_7967_(npc);
        // The item is used up only when a player is present and that player's check fails.
        if (player != null && !player.m_7500_()) ctx.m_43722_().m_41774_(1);
        return InteractionResult.CONSUME;
    }
}
