/*
 * Recolours item tooltip borders on the client: items implementing TooltipStyle.RarityStyledItem
 * get the border colour TooltipStyle maps to their rarity, and other items keep the default.
 */
package com.calnotia.aylelrpgspells.client;

import com.calnotia.aylelrpgspells.CalnotiaRPGSpells;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = CalnotiaRPGSpells.MOD_ID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class BordureColor {
    @SubscribeEvent
    public static void onRenderTooltipColor(RenderTooltipEvent.Color event) {
        ItemStack stack = event.getItemStack();
        // The pattern match both tests and casts the stack's item.
        if (stack.m_41720_() instanceof TooltipStyle.RarityStyledItem styledItem) {
            TooltipStyle.Rarity rarity = styledItem.getRarity();
            int bordure = TooltipStyle.getBorderColor(rarity);

            // The same colour at start and end gives a solid border instead of a gradient.
            event.setBorderStart(bordure);
            event.setBorderEnd(bordure);
        }
    }
}
