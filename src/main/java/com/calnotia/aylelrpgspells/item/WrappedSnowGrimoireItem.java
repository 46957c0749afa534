/*
 * Opening this item gives the player one random snow-element spell book. Candidates are every
 * registered item in ModItems.ITEMS that is a SpellBookItem with element NEIGE. Each is weighted
 * by its rarity through weightOf, which reads config and falls back to defaultWeight. unwrap
 * builds parallel lists of books and weights, draws by cumulative weight, gives or drops the
 * book, then uses up one grimoire and plays sounds.
 */
package com.calnotia.aylelrpgspells.item;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.book.SpellBookItem;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.RegistryObject;

public class WrappedSnowGrimoireItem extends Item implements TooltipStyle.RarityStyledItem {
    public static final String CONFIG_SECTION = "wrapped_snow_grimoire";

    private static final String BASE = "item.aylelrpgspells.wrapped_snow_grimoire";

    public WrappedSnowGrimoireItem() {
        super(new Properties().m_41487_(16));
    }

    @Override
    public TooltipStyle.Rarity getRarity() {
        return TooltipStyle.Rarity.RARE;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return TooltipStyle.buildTranslatedItemName(m_5524_(), getRarity());
    }

    /**
     * The config key is "weight_" plus the enum name, for example "weight_RARE"; negative values
     * are clamped to 0.
     */
    public static double weightOf(TooltipStyle.Rarity rarity) {
        return Math.max(0D, JsonConfigManager.getSystemDouble(CONFIG_SECTION, "weight_" + rarity.name(), defaultWeight(rarity)));
    }

    /**
     * DIVIN defaults to 0, so those books are never drawn unless config gives them a positive
     * weight.
     */
    public static double defaultWeight(TooltipStyle.Rarity rarity) {
        return switch (rarity) {
            case BASIQUE -> 40D;
            case COMMUN -> 30D;
            case COMMUN_RARE -> 18D;
            case RARE -> 8D;
            case LEGENDAIRE -> 3D;
            case MYTHIQUE -> 1D;
            case DIVIN -> 0D;
        };
    }

    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) unwrap(serverPlayer, stack);
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    private static void unwrap(ServerPlayer player, ItemStack stack) {
        List<SpellBookItem> books = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        double total = 0D;
        // Books and weights are kept in matching positions in two lists, in registry entry order,
        // with their sum in total.
        for (RegistryObject<? extends Item> entry : ModItems.ITEMS.getEntries()) {
            if (!entry.isPresent() || !(entry.get() instanceof SpellBookItem book) || book.getElement() != SpellElementType.NEIGE) continue;
            double w = weightOf(book.getRarity());
            // Books with weight 0 are left out entirely, so they can never be drawn.
            if (w <= 0D) continue;
            books.add(book); weights.add(w); total += w;
        }
        // With no candidates the player only gets a message, and the grimoire is not used up.
        if (books.isEmpty()) {
            player.m_5661_(Component.m_237115_("message.aylelrpgspells.wrapped_snow_grimoire.empty").m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        // The roll is uniform in [0, total) and weights are subtracted in order until it goes
        // negative. For weights 40, 30 and 8 (total 78), a roll of 50 drops to 10, then to -20,
        // which picks the second book.
        double roll = player.m_217043_().m_188500_() * total;
        // The last book is the fallback in case floating-point rounding keeps the roll from ever
        // going below zero.
        SpellBookItem picked = books.get(books.size() - 1);
        for (int i = 0; i < books.size(); i++) {
            roll -= weights.get(i);
            if (roll < 0D) { picked = books.get(i); break; }
        }
        ItemStack book = new ItemStack(picked);
        // The name is read before adding the book to the inventory empties this stack.
        Component name = book.m_41786_();
        // If the book cannot be added to the inventory, it is dropped at the player instead.
        if (!player.m_150109_().m_36054_(book)) player.m_36176_(book, false);
        // The grimoire is used up after the book is given, so the book never lands in the hand
        // slot that the emptied grimoire stack is put back into.
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11713_, SoundSource.PLAYERS, 1f, 1f);
        player.m_9236_().m_5594_(null, player.m_20183_(), (SoundEvent) SoundEvents.f_12210_.m_203334_(), SoundSource.PLAYERS, 0.7f, 1.6f);
        player.m_5661_(Component.m_237110_("message.aylelrpgspells.wrapped_snow_grimoire.opened", name).m_130940_(ChatFormatting.AQUA), false);
    }

    @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        var rp = List.<Component>of(Component.m_237115_(BASE + ".tooltip.rp.1"), Component.m_237115_(BASE + ".tooltip.rp.2"));
        var effect = List.<Component>of(Component.m_237115_(BASE + ".tooltip.effect.1"), Component.m_237115_(BASE + ".tooltip.effect.2"));
        TooltipStyle.addStandardTranslatedTooltip(tooltip, getRarity(), rp, effect);
        super.m_7373_(stack, level, tooltip, flag);
    }
}
