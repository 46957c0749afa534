/*
 * Wires the mod's client-only content into Forge's mod event bus: each static handler answers one
 * registration event that the loader fires during client startup, so the mod's own code never
 * calls them. Setup turns on the leveling compatibility hook when that mod is present, starts the
 * cast animations and binds the spell master menu to its screen. The other handlers map each
 * registered entity type, extra model, particle type and layer onto its client-side counterpart.
 * The handlers share no state beyond the static registry objects and constants they read, and each
 * relies on its event firing after the entries it calls get() on exist.
 */
package com.calnotia.aylelrpgspells.client;

import com.calnotia.aylelrpgspells.client.gui.SpellMasterScreen;
import com.calnotia.aylelrpgspells.compat.LevelingCompat;
import com.calnotia.aylelrpgspells.entity.AdventurerWhipRenderer;
import com.calnotia.aylelrpgspells.entity.AquaticOrbRenderer;
import com.calnotia.aylelrpgspells.entity.ArcaneCoprinRenderer;
import com.calnotia.aylelrpgspells.entity.ArcherSpellArrowRenderer;
import com.calnotia.aylelrpgspells.entity.ChainedSoulRenderer;
import com.calnotia.aylelrpgspells.entity.ConductedSnowballRenderer;
import com.calnotia.aylelrpgspells.entity.DeathSkullRenderer;
import com.calnotia.aylelrpgspells.entity.DoubleArrowRenderer;
import com.calnotia.aylelrpgspells.entity.EarthWallRenderer;
import com.calnotia.aylelrpgspells.entity.FireballRenderer;
import com.calnotia.aylelrpgspells.entity.FrostBoltRenderer;
import com.calnotia.aylelrpgspells.entity.FrostFloeRenderer;
import com.calnotia.aylelrpgspells.entity.HolyHammerRenderer;
import com.calnotia.aylelrpgspells.entity.LightAngelRenderer;
import com.calnotia.aylelrpgspells.entity.MachitexchTurretBoltRenderer;
import com.calnotia.aylelrpgspells.entity.MachitexchTurretRenderer;
import com.calnotia.aylelrpgspells.entity.ManaRiftDaggerRenderer;
import com.calnotia.aylelrpgspells.entity.ManaRiftRenderer;
import com.calnotia.aylelrpgspells.entity.ModEntities;
import com.calnotia.aylelrpgspells.entity.MornespritRenderer;
import com.calnotia.aylelrpgspells.entity.RollingSnowballRenderer;
import com.calnotia.aylelrpgspells.entity.RuneStoneRenderer;
import com.calnotia.aylelrpgspells.entity.RunicTrapRenderer;
import com.calnotia.aylelrpgspells.entity.ShadowDanceShadowRenderer;
import com.calnotia.aylelrpgspells.entity.ShadowDanceSlashRenderer;
import com.calnotia.aylelrpgspells.entity.SkullSpectreRenderer;
import com.calnotia.aylelrpgspells.entity.SnowPowderRibbonRenderer;
import com.calnotia.aylelrpgspells.entity.SnowStormRenderer;
import com.calnotia.aylelrpgspells.entity.SoulClawRenderer;
import com.calnotia.aylelrpgspells.entity.SoulExplosionRenderer;
import com.calnotia.aylelrpgspells.entity.SoulRipRenderer;
import com.calnotia.aylelrpgspells.entity.SpellMasterRenderer;
import com.calnotia.aylelrpgspells.entity.StaccatoNoteRenderer;
import com.calnotia.aylelrpgspells.entity.ThiefDaggerRenderer;
import com.calnotia.aylelrpgspells.entity.TsunamiWaveRenderer;
import com.calnotia.aylelrpgspells.entity.WanderingNoteRenderer;
import com.calnotia.aylelrpgspells.entity.WaterBubbleRenderer;
import com.calnotia.aylelrpgspells.entity.WhipBlockRenderer;
import com.calnotia.aylelrpgspells.entity.WhipFlurryRenderer;
import com.calnotia.aylelrpgspells.entity.WhirlwindWhipRenderer;
import com.calnotia.aylelrpgspells.entity.WindSpiralRenderer;
import com.calnotia.aylelrpgspells.menu.SpellMasterMenu;
import com.calnotia.aylelrpgspells.particle.ModParticles;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Subscribing with Dist.CLIENT means this class is not registered on a dedicated server, which
 * keeps client-only types such as renderers and screens off that side.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class SpellClientSetup {

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The compat hook is called only when a mod with id aylelrpgleveling is loaded; without it
        // this step is skipped and the rest of setup still runs.
        if (ModList.get().isLoaded("aylelrpgleveling")) {
            LevelingCompat.register();
        }
        // SpellCastAnimations.init() runs directly on the event's thread, unlike the menu binding
        // below, which is queued.
        SpellCastAnimations.init();
        // enqueueWork defers the menu-to-screen binding to the main client thread, because setup
        // handlers may run in parallel off that thread. The lambda builds a fresh
        // SpellMasterScreen from the menu, player inventory and title each time it is invoked.
        event.enqueueWork(() -> MenuScreens.m_96206_(
                SpellMasterMenu.TYPE.get(),
                (menu, inventory, title) -> new SpellMasterScreen(menu, inventory, title)));
    }

    /**
     * Each spell entity type is paired with a renderer constructor that Forge calls with the
     * renderer context. An entity type left out of this list has no renderer to draw it on the
     * client.
     */
    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each get() reads a registry entry that already exists by the time this event fires.
        // Adding a new spell entity means adding one line here with its renderer.
        event.registerEntityRenderer(ModEntities.FIREBALL_PROJECTILE.get(), FireballRenderer::new);
        event.registerEntityRenderer(ModEntities.SKULL_SPECTRE.get(), SkullSpectreRenderer::new);
        event.registerEntityRenderer(ModEntities.SPELL_MASTER.get(), SpellMasterRenderer::new);
        event.registerEntityRenderer(ModEntities.HOLY_HAMMER.get(), HolyHammerRenderer::new);
        event.registerEntityRenderer(ModEntities.AQUATIC_ORB.get(), AquaticOrbRenderer::new);
        event.registerEntityRenderer(ModEntities.WATER_BUBBLE.get(), WaterBubbleRenderer::new);
        event.registerEntityRenderer(ModEntities.TSUNAMI_WAVE.get(), TsunamiWaveRenderer::new);
        event.registerEntityRenderer(ModEntities.ADVENTURER_WHIP.get(), AdventurerWhipRenderer::new);
        event.registerEntityRenderer(ModEntities.RUNIC_TRAP.get(), RunicTrapRenderer::new);
        event.registerEntityRenderer(ModEntities.WHIP_BLOCK.get(), WhipBlockRenderer::new);
        event.registerEntityRenderer(ModEntities.RUNE_STONE.get(), RuneStoneRenderer::new);
        event.registerEntityRenderer(ModEntities.WHIRLWIND_WHIP.get(), WhirlwindWhipRenderer::new);
        event.registerEntityRenderer(ModEntities.ARCANE_COPRIN.get(), ArcaneCoprinRenderer::new);
        event.registerEntityRenderer(ModEntities.DEATH_SKULL.get(), DeathSkullRenderer::new);
        event.registerEntityRenderer(ModEntities.SOUL_RIP.get(), SoulRipRenderer::new);
        event.registerEntityRenderer(ModEntities.SOUL_CLAW.get(), SoulClawRenderer::new);
        event.registerEntityRenderer(ModEntities.CHAINED_SOUL.get(), ChainedSoulRenderer::new);
        event.registerEntityRenderer(ModEntities.SOUL_EXPLOSION.get(), SoulExplosionRenderer::new);
        event.registerEntityRenderer(ModEntities.MORNESPRIT.get(), MornespritRenderer::new);
        event.registerEntityRenderer(ModEntities.WANDERING_NOTE.get(), WanderingNoteRenderer::new);
        event.registerEntityRenderer(ModEntities.DOUBLE_ARROW.get(), DoubleArrowRenderer::new);
        event.registerEntityRenderer(ModEntities.ARCHER_SPELL_ARROW.get(), ArcherSpellArrowRenderer::new);
        event.registerEntityRenderer(ModEntities.MACHITEXCH_TURRET.get(), MachitexchTurretRenderer::new);
        event.registerEntityRenderer(ModEntities.MACHITEXCH_TURRET_BOLT.get(), MachitexchTurretBoltRenderer::new);
        event.registerEntityRenderer(ModEntities.WHIP_FLURRY.get(), WhipFlurryRenderer::new);
        event.registerEntityRenderer(ModEntities.STACCATO_NOTE.get(), StaccatoNoteRenderer::new);
        event.registerEntityRenderer(ModEntities.THIEF_DAGGER.get(), ThiefDaggerRenderer::new);
        event.registerEntityRenderer(ModEntities.FROST_BOLT.get(), FrostBoltRenderer::new);
        event.registerEntityRenderer(ModEntities.FROST_FLOE.get(), FrostFloeRenderer::new);
        event.registerEntityRenderer(ModEntities.WIND_SPIRAL.get(), WindSpiralRenderer::new);
        event.registerEntityRenderer(ModEntities.EARTH_WALL.get(), EarthWallRenderer::new);
        event.registerEntityRenderer(ModEntities.SNOW_POWDER_RIBBON.get(), SnowPowderRibbonRenderer::new);
        event.registerEntityRenderer(ModEntities.SNOW_STORM.get(), SnowStormRenderer::new);
        event.registerEntityRenderer(ModEntities.CONDUCTED_SNOWBALL.get(), ConductedSnowballRenderer::new);
        event.registerEntityRenderer(ModEntities.ROLLING_SNOWBALL.get(), RollingSnowballRenderer::new);
        event.registerEntityRenderer(ModEntities.LIGHT_ANGEL.get(), LightAngelRenderer::new);
        event.registerEntityRenderer(ModEntities.SHADOW_DANCE_SHADOW.get(), ShadowDanceShadowRenderer::new);
        event.registerEntityRenderer(ModEntities.SHADOW_DANCE_SLASH.get(), ShadowDanceSlashRenderer::new);
        event.registerEntityRenderer(ModEntities.MANA_RIFT_DAGGER.get(), ManaRiftDaggerRenderer::new);
        event.registerEntityRenderer(ModEntities.MANA_RIFT.get(), ManaRiftRenderer::new);
        // Poison bait is drawn as its item by the vanilla thrown-item renderer.
        event.registerEntityRenderer(ModEntities.POISON_BAIT.get(),
                ThrownItemRenderer::new);
    }

    /**
     * Registers extra model locations so they are baked along with the regular models even though
     * no block or item names them. The constants come from the renderer and layer classes that use
     * them, so a location must stay identical in both places.
     */
    @SubscribeEvent
    public static void onRegisterAdditionalModels(ModelEvent.RegisterAdditional event) {
        event.register(WanderingNoteRenderer.HARP_MODEL);
        event.register(WanderingNoteRenderer.NOTE_GOLD_MODEL);
        event.register(WanderingNoteRenderer.NOTE_PINK_MODEL);
        event.register(DoubleArrowRenderer.BOW_MODEL);
        event.register(DoubleArrowRenderer.BOW_GLOW_MODEL);
        event.register(DoubleArrowRenderer.ARROW_MODEL);
        event.register(DoubleArrowRenderer.ARROW_GLOW_MODEL);
        // Every entry of BARD_INSTRUMENT_MODELS is registered, so adding a location to that
        // collection needs no change here. An empty collection registers nothing.
        for (ResourceLocation rl : SpellHeldObjectLayer.BARD_INSTRUMENT_MODELS) {
            event.register(rl);
        }
        event.register(ThiefDaggerRenderer.DAGGER_MODEL);
        event.register(SpellHeldObjectLayer.SHADOW_DAGGER_MODEL);
    }

    /**
     * registerSpriteSet hands each provider constructor the sprite set Forge loads for that
     * particle type. Both provider factories are nested in SoulParticles, one for smoke and one
     * for the trail.
     */
    @SubscribeEvent
    public static void onRegisterParticles(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(ModParticles.SOUL_SMOKE.get(), SoulParticles.Smoke.Provider::new);
        event.registerSpriteSet(ModParticles.SOUL_TRAIL.get(), SoulParticles.Trail.Provider::new);
    }

    /**
     * createLayer supplies the mesh that Forge bakes under DeathSkullRenderer.LAYER. Renderers can
     * then reach that baked model through their context.
     */
    @SubscribeEvent
    public static void onRegisterLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(DeathSkullRenderer.LAYER, DeathSkullRenderer::createLayer);
    }

    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // getSkins() yields every player model variant, so both layers are added to each variant
        // rather than to a single default.
        for (String skin : event.getSkins()) {
            // The pattern match skips any skin whose renderer is not a PlayerRenderer and binds
            // the matching one for the two calls below.
            if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                // Both layers go onto every player renderer in the same order, with
                // SpellHeldObjectLayer first. That layer also takes a value from the renderer
                // context, while KnightWeaponLayer needs only the renderer.
                renderer.m_115326_(new SpellHeldObjectLayer(renderer, event.getContext().m_234598_()));
                renderer.m_115326_(new KnightWeaponLayer(renderer));
            }
        }
    }
}
