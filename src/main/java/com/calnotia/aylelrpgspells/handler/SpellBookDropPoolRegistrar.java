package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.CalnotiaRPGSpells;
import com.calnotia.aylelrpgspells.config.SpellDropConfigLoader;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.book.SpellBookItem;

import java.lang.reflect.Method;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Inscrit tous les livres de sorts dans le pool de drop du mod leveling
 * lorsque les deux mods sont présents.
 *
 * ─── Fail-safe ───────────────────────────────────────────────────────────────
 * Si aylelrpgleveling n'est pas chargé ou si l'enregistrement échoue,
 * isHandledByPool() retourne false et SpellBookMobDropHandler / SpellBookChestDropHandler
 * natifs prennent le relais avec les taux locaux.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public class SpellBookDropPoolRegistrar {

    private static final String LEVELING_MOD_ID = "aylelrpgleveling";
    private static final String API_CLASS       = "com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI";

    /** true après une inscription réussie --- les handlers natifs se désactivent. */
    private static volatile boolean poolRegistrationDone = false;

    // ── Accesseur utilisé par les handlers natifs ─────────────────────────────

    /**
     * Retourne {@code true} si le pool du leveling a accepté les livres.
     * Les handlers natifs doivent sortir immédiatement si ce flag est vrai.
     */
    public static boolean isHandledByPool() {
        return poolRegistrationDone;
    }

    // ── Événement ─────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        poolRegistrationDone = false;

        // Mod leveling absent : mode local
        if (!ModList.get().isLoaded(LEVELING_MOD_ID)) return;

        // Système de drop désactivé : rien à enregistrer
        if (!SpellDropConfigLoader.isEnabled()) return;

        int registered = 0;
        try {
            Class<?> apiClass = Class.forName(API_CLASS);
            Method register   = apiClass.getMethod("registerDroppableItem", Item.class);

            for (RegistryObject<? extends Item> registryObject : ModItems.ITEMS.getEntries()) {
                if (!registryObject.isPresent()) continue;

                Item item = registryObject.get();
                if (!(item instanceof SpellBookItem)) continue;

                ResourceLocation registryName = ForgeRegistries.ITEMS.getKey(item);
                if (registryName == null) continue;
                if (SpellDropConfigLoader.isBlacklisted(registryName.toString())) continue;

                Object result = register.invoke(null, item);
                if (Boolean.TRUE.equals(result)) registered++;
            }
        } catch (Exception e) {
            CalnotiaRPGSpells.LOGGER.warn(
                    "[CalnotiaRPGSpells] Inscription au pool de drop impossible " +
                    "\u2014 les tirages locaux restent actifs.");
            return;
        }

        poolRegistrationDone = registered > 0;
        CalnotiaRPGSpells.LOGGER.debug(
                "[CalnotiaRPGSpells] Inscription au pool : {} livre(s) inscrit(s).",
                registered);
    }
}
