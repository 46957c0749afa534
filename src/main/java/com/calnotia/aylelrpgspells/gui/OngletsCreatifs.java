/*
 * Registers one creative mode tab in the aylelrpgspells namespace, with a fixed title and the
 * fireball book as its icon. Its contents come from a lambda that accepts the listed items one
 * after another, so the tab shows them in exactly the order written. register must be given an
 * event bus for the tab to exist. The item suppliers are read only when the icon and contents are
 * built, after the items themselves are registered.
 */
package com.calnotia.aylelrpgspells.gui;

import com.calnotia.aylelrpgspells.item.ModItems;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class OngletsCreatifs {

    /**
     * Creates nothing by itself; entries added here are registered only once register hooks this
     * to an event bus.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.f_279569_, "aylelrpgspells");

    /**
     * The full id is aylelrpgspells:calnotia_rpg_spells, and the builder lambda runs only when this
     * registry entry is created.
     */
    public static final RegistryObject<CreativeModeTab> CALNOTIA_RPG_SPELLS =
            CREATIVE_MODE_TABS.register("calnotia_rpg_spells", () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237113_("Calnotia RPG Spells"))
                    .m_257737_(() -> new ItemStack((ItemLike) ModItems.FIREBALL_BOOK.get()))
                    .m_257501_((parameters, output) -> {
                        // The ink is accepted first, so it takes the first slot ahead of every
                        // book.
                        output.m_246326_((ItemLike) ModItems.ARCANE_INK.get());
                        output.m_246326_((ItemLike) ModItems.FIREBALL_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.BIG_FIREBALL_BOOK.get());
                        // Position follows call order only: to move a book within the tab, move
                        // its line.
                        output.m_246326_((ItemLike) ModItems.SHADOW_VEIL_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.SHADOW_CLOAK_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.HOLY_HAMMER_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.JUDGMENT_HAMMER_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.SACRED_LIGHT_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.CONSECRATION_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.CELESTIAL_AVATAR_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.LIGHT_ANGEL_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.MICHAEL_SPEAR_BOOK.get());
                        // Water books appear in two runs, here and again after the snow books,
                        // because placement follows call position rather than theme.
                        output.m_246326_((ItemLike) ModItems.TORRENT_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.AQUATIC_ORB_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.FROST_BOLT_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.FROST_PATH_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.LIGHTNING_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.CHAIN_LIGHTNING_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.EARTH_SPIKE_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.EARTH_RIFT_BOOK.get());
                        // Each item may be accepted only once; the vanilla display builder rejects
                        // a stack added twice to the same tab.
                        output.m_246326_((ItemLike) ModItems.WIND_SPIRAL_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.GUST_BOOK.get());
                        // A book registered in ModItems but not accepted here does not appear in
                        // this tab.
                        output.m_246326_((ItemLike) ModItems.ELEMENTAL_CONVERGENCE_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.SNOW_POWDER_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.SNOWBALL_CONDUCTOR_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.ROLLING_SNOWBALL_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.WRAPPED_SNOW_GRIMOIRE.get());
                        output.m_246326_((ItemLike) ModItems.SNOW_STORM_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.WATER_BUBBLE_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.TSUNAMI_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.DELUGE_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.WATER_GEYSER_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.WATER_SPOUT_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.WATER_SHIELD_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.ARCANE_BLAST_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.ARCANE_TRANSFER_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.ARCANE_MISSILES_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.ARCANE_ORB_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.TIME_STASIS_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.SINGULARITY_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.ADVENTURER_WHIP_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.RUNIC_TRAP_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.WHIP_BLOCK_THROW_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.RUNE_STONE_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.WHIRLWIND_WHIP_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.ARCANE_COPRIN_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.MACHITEXCH_TURRET_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.WHIP_FLURRY_BOOK.get());
                        // Every entry is cast to ItemLike the same way; an entry whose get() is
                        // not an ItemLike fails with a ClassCastException when the contents are
                        // built.
                        output.m_246326_((ItemLike) ModItems.DEATH_SKULLS_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.MORNESPRIT_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.SOUL_RIP_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.SOUL_CLAW_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.STACCATO_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.WANDERING_NOTE_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.MUSICAL_TUNNEL_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.RAMPART_BALLAD_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.SYMPHONIC_WAVE_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.THREAD_BLADE_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.PICKPOCKET_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.DAGGER_FAN_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.RICOCHET_DAGGER_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.THREAD_GLIDE_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.DAGGER_TORRENT_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.COUNTER_STRIKE_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.STEEL_WEB_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.LOW_BLOW_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.SHADOW_DANCE_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.ASSASSINATION_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.LACERATION_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.DISGUISE_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.POISONING_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.SHADOW_ECHO_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.SHADOW_RUSH_BOOK.get());
                        // The double arrow book sits between the shadow books and the warrior
                        // books, apart from the other arrow books further down.
                        output.m_246326_((ItemLike) ModItems.DOUBLE_ARROW_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.WARRIOR_WHIRLWIND_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.WARRIOR_LEAP_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.WARRIOR_SHOCKWAVE_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.WARRIOR_EXECUTE_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.WARRIOR_UNLEASHED_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.TAUNT_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.KNIGHT_FLAIL_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.KNIGHT_LANCE_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.KNIGHT_DRAW_SLASH_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.KNIGHT_LANCE_CHARGE_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.KNIGHT_CROSS_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.KNIGHT_SENTENCE_BOOK.get());
                        // The remaining arrow books close the run of spell books.
                        output.m_246326_((ItemLike) ModItems.ARROW_RAIN_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.ARROW_VOLLEY_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.PIERCING_ARROW_BOOK.get());
                        output.m_246326_((ItemLike) ModItems.DISENGAGE_SHOT_BOOK.get());
                        // Accepted last, so it fills the final slot in the tab.
                        output.m_246326_((ItemLike) ModItems.SPELL_MASTER.get());
                    }).m_257652_());

    public static void register(IEventBus eventBus) {
        // Without this call the tab is never registered and none of its lambdas run.
        CREATIVE_MODE_TABS.register(eventBus);
    }
}
