/*
 * Base item for every spell book. Subclasses supply the spell id, translation keys, element and
 * rarity, and this class turns them into the name, the tooltip and the m_7203_ behaviour. Tier,
 * merged count and transmutation XP are always read from the stack through
 * SpellBookTierAndFusionRules, so the name, the tooltip and consumption agree. learnStandalone
 * either teaches an unknown spell or turns the book into XP for a known one.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.capability.CapabilityEventHandler;
import com.calnotia.aylelrpgspells.capability.PlayerSpellCapability;
import com.calnotia.aylelrpgspells.data.PlayerSpellData;
import com.calnotia.aylelrpgspells.data.SpellRankingData;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.SpellMasterService;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class SpellBookItem extends Item implements TooltipStyle.RarityStyledItem {

    /**
     * Passed to Item.Properties by the constructor, so every book subclass shares the same value.
     */
    public static final int MAX_STACK = 16;

    public SpellBookItem() {
        super(new Item.Properties().m_41487_(MAX_STACK));
    }

    public abstract String getSpellId();
    public abstract String getSpellNameKey();
    public abstract String getSpellDescriptionKey();
    public abstract SpellElementType getElement();
    @Override
    public abstract TooltipStyle.Rarity getRarity();
    public abstract String getAllowedClassesKey();

    public abstract String getRpDescriptionKey();

    /**
     * True only for books whose element is NEIGE, such as the snow storm and snowball conductor
     * books.
     */
    public boolean isRewardOnly() {
        return getElement() == SpellElementType.NEIGE;
    }

    /**
     * Builds the translated spell name followed by " +" and the stack's tier; tier 3 appends "
     * +3", and a stack with no tier tag shows " +1". The tier part carries WHITE, and the outer
     * component takes the rarity colour with BOLD.
     */
    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(getSpellNameKey())
                .m_7220_(Component.m_237113_(" +" + SpellBookTierAndFusionRules.getTier(stack)).m_130940_(ChatFormatting.WHITE))
                .m_130944_(getRarity().getColor(), ChatFormatting.BOLD);
    }

    /**
     * Appends, in order: the rarity and element labels, the role-play text, the effect label with
     * its description, the allowed classes, the hint, the XP a known spell's book gives, the tier
     * out of getMaxTier, and the transmutation value.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        TooltipStyle.Rarity rarity = getRarity();
        tooltip.add(Component.m_237115_("tooltip.aylelrpgspells.rarity_label")
                .m_7220_(rarity.getTranslatedName().m_6881_().m_130940_(rarity.getColor())));
        tooltip.add(Component.m_237115_("tooltip.aylelrpgspells.element_label")
                .m_7220_(Component.m_237115_(getElement().getTranslationKey()).m_130940_(getElement().getChatColor())));

        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_(getRpDescriptionKey()).m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));

        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_("tooltip.aylelrpgspells.effect_label").m_130940_(getRarity().getColor()));
        ISpellDefinition spell = SpellRegistry.get(getSpellId());
        // An id missing from SpellRegistry still renders the description key, with an empty
        // argument array instead of the definition's values.
        Object[] args = spell != null ? spell.getDescriptionArgs() : new Object[0];
        tooltip.add(Component.m_237110_(getSpellDescriptionKey(), args).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.aylelrpgspells.classes_label")
                .m_7220_(Component.m_237115_(getAllowedClassesKey()).m_130940_(ChatFormatting.GOLD)));

        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_("spell.aylelrpgspells.book.tooltip.hint")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        tooltip.add(Component.m_237110_("spell.aylelrpgspells.book.tooltip.known_consume",
                Component.m_237113_(SpellMasterService.formatAmount(SpellBookTierAndFusionRules.getTransmutationXp(stack)))
                        .m_130940_(ChatFormatting.GOLD))
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        // Shows the current tier against the configured maximum, e.g. "+4" out of 10 with the
        // default max_tier.
        int tier = SpellBookTierAndFusionRules.getTier(stack);
        tooltip.add(Component.m_237110_("spell.aylelrpgspells.book.tooltip.tier",
                Component.m_237113_("+" + tier).m_130940_(ChatFormatting.WHITE),
                String.valueOf(SpellBookTierAndFusionRules.getMaxTier())).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("spell.aylelrpgspells.book.tooltip.transmute_value",
                Component.m_237113_(SpellMasterService.formatAmount(SpellBookTierAndFusionRules.getTransmutationXp(stack)))
                        .m_130940_(ChatFormatting.GOLD),
                Component.m_237115_("npc.aylelrpgspells.spell_master.default_name")).m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Both paths return the same stack in an m_19090_ holder; learnStandalone changes the stack in
     * place.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Returns before the ServerPlayer cast, so learnStandalone is reached only when
        // level.m_5776_() is false.
        if (level.m_5776_()) return InteractionResultHolder.m_19090_(stack);

        learnStandalone((ServerPlayer) player, stack);
        return InteractionResultHolder.m_19090_(stack);
    }

    /**
     * Does nothing, and leaves the book, when the player lacks the SPELL_DATA capability. Each
     * branch that proceeds takes exactly one book.
     */
    private void learnStandalone(ServerPlayer player, ItemStack stack) {
        player.getCapability(PlayerSpellCapability.SPELL_DATA).ifPresent(data -> {
            if (data.isKnown(getSpellId())) {
                // Already known: the book is consumed for spell XP instead
                ISpellDefinition spell = SpellRegistry.get(getSpellId());
                long xpGain = SpellBookTierAndFusionRules.getTransmutationXp(stack);
                // A spell missing from the registry, or a book worth zero XP, stays in the
                // inventory untouched.
                if (spell == null || xpGain <= 0) {
                    return;
                }

                // The book is taken before the message, the sound and addSpellXp, all of which
                // apply to that one spent book.
                stack.m_41774_(1);
                player.m_213846_(Component.m_237110_("spell.aylelrpgspells.book.consumed_xp",
                        Component.m_237113_(SpellMasterService.formatAmount(xpGain)),
                        Component.m_237115_(getSpellNameKey())).m_130940_(ChatFormatting.GOLD));
                player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_11713_, SoundSource.PLAYERS, 1.0F, 1.0F);
                SpellProgressionManager.addSpellXp(player, spell, xpGain);
                return;
            }

            // Adding the id first means the later client sync already includes the new spell.
            data.addSpell(getSpellId());
            ISpellDefinition spell = SpellRegistry.get(getSpellId());
            // Charges are set only for ids found in SpellRegistry; the spell is learned either
            // way.
            if (spell != null) {
                SpellCastManager.setStartingCharges(player, spell);
            }
            stack.m_41774_(1);
            // Records one learned spell under this id for the ranking data.
            SpellRankingData.recordSpell(player, getSpellId(), 1);
            player.m_213846_(Component.m_237110_("spell.aylelrpgspells.book.learned", Component.m_237115_(getSpellNameKey()))
                    .m_130940_(ChatFormatting.GREEN));
            // The sync runs last, after the capability data has changed.
            CapabilityEventHandler.syncLearnedSpellsToClient(player);
        });
    }
}
