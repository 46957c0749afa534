/*
 * Sets up the mod when it is constructed, in a fixed order. It attaches the item, loot modifier,
 * creative tab, entity, effect, sound, particle and menu registers to the mod event bus, loads the
 * spell drop config, fills the spell registry, writes the default spell stats file and registers
 * networking. The loot modifier entry is declared statically, so it exists before its register is
 * attached to the bus. When the aylelrpgleveling mod is loaded, it then adds compatibility
 * listeners and pages. Some of these are wrapped so that a Throwable raised while registering them
 * is logged as a warning instead of stopping construction.
 */
package com.calnotia.aylelrpgspells;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.compat.LevelingDodgeCounterStrikeListener;
import com.calnotia.aylelrpgspells.compat.LevelingFrostListener;
import com.calnotia.aylelrpgspells.compat.LevelingNpcSpellCastListener;
import com.calnotia.aylelrpgspells.compat.LevelingShadowStrikeAndCooldownListener;
import com.calnotia.aylelrpgspells.compat.LevelingSpellMasterNotorietyPageCompat;
import com.calnotia.aylelrpgspells.compat.LevelingSummonCompat;
import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.config.SpellDropConfigLoader;
import com.calnotia.aylelrpgspells.effect.ModMobEffects;
import com.calnotia.aylelrpgspells.entity.ModEntities;
import com.calnotia.aylelrpgspells.gui.OngletsCreatifs;
import com.calnotia.aylelrpgspells.handler.PickpocketInvisibilityBreakHandler;
import com.calnotia.aylelrpgspells.handler.SpellBookChestDropHandler;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.menu.SpellMasterMenu;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.particle.ModParticles;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;
import com.mojang.serialization.Codec;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Classe principale du mod.
 */
@Mod(CalnotiaRPGSpells.MOD_ID)
public class CalnotiaRPGSpells {

    public static final String MOD_ID = "aylelrpgspells";
    public static final Logger LOGGER = LogManager.getLogger(MOD_ID);
    /**
     * Deferred register for global loot modifier codecs; its entries only reach the game registry
     * after it is attached to the mod event bus in the constructor.
     */
    public static final DeferredRegister<Codec<? extends IGlobalLootModifier>> LOOT_MODIFIERS =
            DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, MOD_ID);

    /**
     * The supplier is lazy, so SpellBookChestDropHandler.CODEC is only read when the register is
     * filled, not when this field is initialised.
     */
    public static final RegistryObject<Codec<? extends IGlobalLootModifier>> SPELL_BOOK_CHEST_DROP =
            LOOT_MODIFIERS.register("spell_book_chest_drop", () -> SpellBookChestDropHandler.CODEC);

    public CalnotiaRPGSpells() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Attaching a deferred register only queues its entries; Forge fills the real registries
        // during its own register events after construction.
        ModItems.ITEMS.register(modEventBus);
        LOOT_MODIFIERS.register(modEventBus);
        OngletsCreatifs.register(modEventBus);

        // Charge la configuration des drops de livres de sorts
        SpellDropConfigLoader.load();

        // Enregistre tous les sorts natifs
        SpellRegistry.init();

        JsonConfigManager.createDefaultSpellStatsFile();

        // Sets up the channel that CapabilityEventHandler later uses to send sync packets, so it
        // must run at construction, before any player can log in.
        ModNetwork.register();

        // Enregistrements généraux (EntityType summon, MobEffect, Sound, ParticleType, MenuType)
        ModEntities.ENTITIES.register(modEventBus);
        ModMobEffects.MOB_EFFECTS.register(modEventBus);
        ModSounds.SOUNDS.register(modEventBus);
        ModParticles.PARTICLES.register(modEventBus);
        SpellMasterMenu.MENUS.register(modEventBus);

        // Compatibilités optionnelles avec Calnotia RPG Leveling
        if (ModList.get().isLoaded("aylelrpgleveling")) {
            // Each optional listener gets its own try so that one failing registration does not
            // prevent the others; Throwable is caught rather than Exception so that linkage Errors
            // are covered too.
            try {
                MinecraftForge.EVENT_BUS.register(PickpocketInvisibilityBreakHandler.class);
            } catch (Throwable levelingTooOld) {
                LOGGER.warn("[CalnotiaRPGSpells] Calnotia RPG Leveling 1.49.0 ou plus est requis pour rompre l'invisibilite apres une action furtive ratee.");
            }

            try {
                MinecraftForge.EVENT_BUS.register(LevelingShadowStrikeAndCooldownListener.class);
            } catch (Throwable levelingTooOld) {
                LOGGER.warn("[CalnotiaRPGSpells] Calnotia RPG Leveling 1.50.0 ou plus est requis pour le Double d'ombre et l'Instinct du tueur.");
            }

            try {
                MinecraftForge.EVENT_BUS.register(LevelingDodgeCounterStrikeListener.class);
            } catch (Throwable levelingTooOld) {
                LOGGER.warn("[CalnotiaRPGSpells] Calnotia RPG Leveling 1.50.0 ou plus est requis pour la Contre-attaque.");
            }

            // These calls are not guarded, so a Throwable from any of them escapes the constructor
            // and aborts mod construction.
            LevelingSummonCompat.register();
            LevelingNpcSpellCastListener.register();
            LevelingFrostListener.register();
            LevelingBridge.registerSpellBookSourceFilter();
            // Page "Lettres de Mog'Thar" dans le journal d'aventure
            LevelingSpellMasterNotorietyPageCompat.registerPage();
            // Lettres et minuteur de l'encre : protégés séparément, nécessitent Leveling 1.45.0+.
            try {
                // Letter cards and the HUD timer share one try, so if registerLetterCards throws,
                // the timer is skipped as well.
                LevelingSpellMasterNotorietyPageCompat.registerLetterCards();
                // The HUD timer is registered only on the physical client; a dedicated server
                // never calls it.
                if (FMLEnvironment.dist.isClient()) {
                    LevelingSpellMasterNotorietyPageCompat.registerHudTimer();
                }
            } catch (Throwable tooOld) {
                LOGGER.warn("[CalnotiaRPGSpells] Calnotia RPG Leveling 1.45.0+ requis pour la Lettre de Mog'Thar et le minuteur de l'encre.");
            }
        }

        // Reached only if nothing above threw an uncaught Throwable.
        LOGGER.info("[CalnotiaRPGSpells] Mod chargé !");
    }
}
