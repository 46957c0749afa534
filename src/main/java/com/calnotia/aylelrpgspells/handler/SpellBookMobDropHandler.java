package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.config.SpellDropConfigLoader;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.book.SpellBookItem;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.TickTask;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Donne des livres de sorts aux mobs hostiles à leur mort.
 *
 * ─── Mode pool ───────────────────────────────────────────────────────────────
 * Ce handler est totalement désactivé quand {@link SpellBookDropPoolRegistrar}
 * a réussi son enregistrement.
 *
 * ─── Mode local ──────────────────────────────────────────────────────────────
 * Tire directement depuis les chances configurées pour les mobs.
 * Chaque livre enregistré a sa propre chance indépendante.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public class SpellBookMobDropHandler {

    // Évite les doubles déclenchements pour un même mob
    private static final Set<UUID> processedDeaths =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    @SubscribeEvent
    public static void onMobDeath(LivingDeathEvent event) {
        // Pool actif : le leveling gère tout, ce handler est désactivé
        if (SpellBookDropPoolRegistrar.isHandledByPool()) return;

        // Système de drop globalement désactivé
        if (!SpellDropConfigLoader.isEnabled()) return;

        if (!(event.getEntity() instanceof Mob mob)) return;
        if (mob.m_9236_().m_5776_()) return; // client-side : ignorer

        boolean isMonster = mob.m_6095_().m_20674_() == MobCategory.MONSTER;
        boolean isEnemy = mob instanceof Enemy;
        if (!isMonster && !isEnemy) return;

        // Prévient les doubles triggers pour le même mob
        UUID mobId = mob.m_20148_();
        if (!processedDeaths.add(mobId)) return;
        // Nettoyage différé via l'exécuteur du serveur
        if (mob.m_9236_().m_7654_() != null) {
            mob.m_9236_().m_7654_().m_6937_(new TickTask(
                    mob.m_9236_().m_7654_().m_129921_(), () -> processedDeaths.remove(mobId)));
        }

        // Mode local : une chance indépendante par livre enregistré
        for (RegistryObject<? extends Item> registryObject : ModItems.ITEMS.getEntries()) {
            tryDrop(mob, registryObject);
        }
    }

    /**
     * Tente un tirage local pour un livre de sorts.
     * Utilise la chance configurée pour les mobs selon la rareté du template.
     */
    private static void tryDrop(Mob mob, RegistryObject<? extends Item> registryObject) {
        if (!registryObject.isPresent()) return;

        Item item = registryObject.get();
        if (!(item instanceof SpellBookItem bookItem)) return;

        ResourceLocation registryName = ForgeRegistries.ITEMS.getKey(item);
        if (registryName == null) return;
        if (SpellDropConfigLoader.isBlacklisted(registryName.toString())) return;

        double dropRate = SpellDropConfigLoader.getMobDropRateForRarity(
                bookItem.getRarity().name()
        );
        if (dropRate <= 0.0) return;
        if (mob.m_217043_().m_188500_() > dropRate) return;

        mob.m_19983_(new ItemStack(item, 1));
    }
}
