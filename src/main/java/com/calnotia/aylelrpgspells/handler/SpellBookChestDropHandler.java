package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.config.SpellDropConfigLoader;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.book.SpellBookItem;
import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.NotNull;

/**
 * Injecte des livres de sorts dans les coffres et conteneurs lors de la génération du butin.
 *
 * ─── Mode pool ───────────────────────────────────────────────────────────────
 * Cet handler est entièrement désactivé quand isHandledByPool() == true.
 *
 * ─── Mode local ──────────────────────────────────────────────────────────────
 * Tire directement depuis les chances configurées pour les conteneurs.
 */
public class SpellBookChestDropHandler extends LootModifier {

    public static final Codec<SpellBookChestDropHandler> CODEC = LOOT_CONDITIONS_CODEC.fieldOf("conditions")
            .xmap(SpellBookChestDropHandler::new, handler -> handler.conditions).codec();

    public SpellBookChestDropHandler(LootItemCondition[] conditionsIn) {
        super(conditionsIn);
    }

    @NotNull
    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot,
                                                 LootContext context) {
        // Pool actif : handler désactivé, le leveling gère tout
        if (SpellBookDropPoolRegistrar.isHandledByPool()) return generatedLoot;

        // Système de drop globalement désactivé
        if (!SpellDropConfigLoader.isEnabled()) return generatedLoot;

        // Ignorer le butin lié à un bloc
        if (context.m_78953_(LootContextParams.f_81461_) != null)
            return generatedLoot;

        // Ignorer le butin lié à une source de dégâts
        if (context.m_78953_(LootContextParams.f_81457_) != null)
            return generatedLoot;

        // Mode local : une chance indépendante par livre enregistré
        for (RegistryObject<? extends Item> registryObject : ModItems.ITEMS.getEntries()) {
            tryDrop(registryObject, generatedLoot, context);
        }

        return generatedLoot;
    }

    /**
     * Tente un tirage local pour un livre de sorts.
     * Utilise la chance configurée pour les conteneurs selon la rareté du template.
     */
    private static void tryDrop(RegistryObject<? extends Item> registryObject,
                                ObjectArrayList<ItemStack> generatedLoot,
                                LootContext context) {
        if (!registryObject.isPresent()) return;

        Item item = registryObject.get();
        if (!(item instanceof SpellBookItem bookItem)) return;

        ResourceLocation registryName = ForgeRegistries.ITEMS.getKey(item);
        if (registryName == null) return;
        if (SpellDropConfigLoader.isBlacklisted(registryName.toString())) return;

        double dropRate = SpellDropConfigLoader.getContainerDropRateForRarity(
                bookItem.getRarity().name()
        );
        if (dropRate <= 0.0) return;
        if (context.m_230907_().m_188500_() > dropRate) return;

        generatedLoot.add(new ItemStack(item, 1));
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
