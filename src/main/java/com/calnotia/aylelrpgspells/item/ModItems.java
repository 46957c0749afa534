/*
 * Declares the mod's item registry and a public handle for every item in it: an ink item, dozens
 * of spell books, a wrapped snow grimoire and a spell master item. Every entry goes through the
 * single ITEMS deferred register. Each call records a name and a constructor supplier now, and the
 * item is built later, when the game fills its item registry. Books take one of two forms: a
 * dedicated book class built by its no-argument constructor, or the shared PhysicalSpellBookItem
 * built from a spell definition's static INSTANCE plus a tooltip rarity. Other code reads the
 * RegistryObject fields, whose get() only yields an item once that registration has run.
 */
package com.calnotia.aylelrpgspells.item;

import com.calnotia.aylelrpgspells.spell.book.AdventurerWhipBookItem;
import com.calnotia.aylelrpgspells.spell.book.AquaticOrbBookItem;
import com.calnotia.aylelrpgspells.spell.book.ArcaneCoprinBookItem;
import com.calnotia.aylelrpgspells.spell.book.BigFireballBookItem;
import com.calnotia.aylelrpgspells.spell.book.ChainLightningBookItem;
import com.calnotia.aylelrpgspells.spell.book.DeathSkullsBookItem;
import com.calnotia.aylelrpgspells.spell.book.DelugeBookItem;
import com.calnotia.aylelrpgspells.spell.book.DoubleArrowBookItem;
import com.calnotia.aylelrpgspells.spell.book.EarthRiftBookItem;
import com.calnotia.aylelrpgspells.spell.book.EarthSpikeBookItem;
import com.calnotia.aylelrpgspells.spell.book.ElementalConvergenceBookItem;
import com.calnotia.aylelrpgspells.spell.book.FireballBookItem;
import com.calnotia.aylelrpgspells.spell.book.FrostBoltBookItem;
import com.calnotia.aylelrpgspells.spell.book.FrostPathBookItem;
import com.calnotia.aylelrpgspells.spell.book.GustBookItem;
import com.calnotia.aylelrpgspells.spell.book.HolyHammerBookItem;
import com.calnotia.aylelrpgspells.spell.book.LightningBookItem;
import com.calnotia.aylelrpgspells.spell.book.MachitexchTurretBookItem;
import com.calnotia.aylelrpgspells.spell.book.MornespritBookItem;
import com.calnotia.aylelrpgspells.spell.book.PhysicalSpellBookItem;
import com.calnotia.aylelrpgspells.spell.book.RollingSnowballBookItem;
import com.calnotia.aylelrpgspells.spell.book.RuneStoneBookItem;
import com.calnotia.aylelrpgspells.spell.book.RunicTrapBookItem;
import com.calnotia.aylelrpgspells.spell.book.ShadowCloakBookItem;
import com.calnotia.aylelrpgspells.spell.book.ShadowVeilBookItem;
import com.calnotia.aylelrpgspells.spell.book.SnowPowderBookItem;
import com.calnotia.aylelrpgspells.spell.book.SnowStormBookItem;
import com.calnotia.aylelrpgspells.spell.book.SnowballConductorBookItem;
import com.calnotia.aylelrpgspells.spell.book.SoulClawBookItem;
import com.calnotia.aylelrpgspells.spell.book.SoulRipBookItem;
import com.calnotia.aylelrpgspells.spell.book.TorrentBookItem;
import com.calnotia.aylelrpgspells.spell.book.TsunamiBookItem;
import com.calnotia.aylelrpgspells.spell.book.WanderingNoteBookItem;
import com.calnotia.aylelrpgspells.spell.book.WaterBubbleBookItem;
import com.calnotia.aylelrpgspells.spell.book.WhipBlockThrowBookItem;
import com.calnotia.aylelrpgspells.spell.book.WhipFlurryBookItem;
import com.calnotia.aylelrpgspells.spell.book.WhirlwindWhipBookItem;
import com.calnotia.aylelrpgspells.spell.book.WindSpiralBookItem;
import com.calnotia.aylelrpgspells.spell.builtin.ArcaneBlastSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ArcaneMissilesSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ArcaneOrbSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ArcaneTransferSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ArrowRainSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ArrowVolleySpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.AssassinationSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.CelestialAvatarSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ConsecrationSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.CounterStrikeSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.DaggerFanSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.DaggerTorrentSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.DisengageShotSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.DisguiseSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.JudgmentHammerSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.KnightCrossSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.KnightDrawSlashSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.KnightFlailSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.KnightLanceChargeSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.KnightLanceSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.KnightSentenceSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.LacerationSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.LightAngelSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.LowBlowSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.MichaelSpearSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.MusicalTunnelSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.PickpocketSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.PiercingArrowSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.PoisoningSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.RampartBalladSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.RicochetDaggerSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.SacredLightSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ShadowDanceSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ShadowEchoSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ShadowRushSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.SingularitySpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.StaccatoSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.SteelWebSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.SymphonicWaveSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.TauntSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ThreadBladeSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ThreadGlideSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.TimeStasisSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.WarriorExecuteSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.WarriorLeapSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.WarriorShockwaveSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.WarriorUnleashedSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.WarriorWhirlwindSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.WaterGeyserSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.WaterShieldSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.WaterSpoutSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds only static state. Every field is assigned in textual order during class initialization,
 * so loading this class is the moment all register calls are made, while no item is constructed
 * yet.
 */
public class ModItems {
    /**
     * ITEMS must stay declared above every field that calls ITEMS.register. Static initializers
     * run top to bottom, so a field placed above it would read null and class initialization would
     * fail. The string is the namespace, so "fireball_book" becomes the id
     * aylelrpgspells:fireball_book. None of the suppliers below run until ITEMS.register is given
     * the mod event bus; nothing in this class does that.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "aylelrpgspells");

    // ---- Encre Enchantee ----

    public static final RegistryObject<ArcaneInkItem> ARCANE_INK =
            ITEMS.register("arcane_ink", ArcaneInkItem::new);

    // ---- Livres de sorts enchantes ----

    public static final RegistryObject<FireballBookItem> FIREBALL_BOOK =
            ITEMS.register("fireball_book", FireballBookItem::new);

    /**
     * A constructor reference serves as the Supplier only because the dedicated book classes take
     * no arguments, so their spell and any tier they show are fixed inside those classes. The
     * field is typed to the exact subclass, so callers get that type from get() without a cast.
     */
    public static final RegistryObject<BigFireballBookItem> BIG_FIREBALL_BOOK =
            ITEMS.register("big_fireball_book", BigFireballBookItem::new);

    /**
     * Each name must be unique within this register, because Forge rejects a duplicate
     * registration with an exception. It must also be a valid lowercase resource path, since it
     * becomes the persistent item id. The id, not the Java field name, is what saved stacks,
     * models and language keys refer to, so renaming a string changes the item for all of them.
     */
    public static final RegistryObject<ShadowVeilBookItem> SHADOW_VEIL_BOOK =
            ITEMS.register("shadow_veil_book", ShadowVeilBookItem::new);

    /**
     * The registry calls the supplier once, and get() then keeps returning that single registered
     * instance. Equality checks against SHADOW_CLOAK_BOOK.get() therefore work with ==.
     */
    public static final RegistryObject<ShadowCloakBookItem> SHADOW_CLOAK_BOOK =
            ITEMS.register("shadow_cloak_book", ShadowCloakBookItem::new);

    /**
     * Holy hammer uses a dedicated class, while judgment_hammer_book further down wraps
     * JudgmentHammerSpellDefinition in the shared class. They are separate ids with separate Item
     * instances.
     */
    public static final RegistryObject<HolyHammerBookItem> HOLY_HAMMER_BOOK =
            ITEMS.register("holy_hammer_book", HolyHammerBookItem::new);

    /**
     * Torrent, aquatic orb, water bubble, tsunami and deluge each have their own class. Water
     * geyser, water spout and water shield below all use PhysicalSpellBookItem, so a single class
     * check cannot pick out every water book.
     */
    public static final RegistryObject<TorrentBookItem> TORRENT_BOOK =
            ITEMS.register("torrent_book", TorrentBookItem::new);

    public static final RegistryObject<AquaticOrbBookItem> AQUATIC_ORB_BOOK =
            ITEMS.register("aquatic_orb_book", AquaticOrbBookItem::new);

    /**
     * Like every entry here, the field is final and static. Each handle is created once and other
     * code may hold on to it before the item exists.
     */
    public static final RegistryObject<WaterBubbleBookItem> WATER_BUBBLE_BOOK =
            ITEMS.register("water_bubble_book", WaterBubbleBookItem::new);

    public static final RegistryObject<TsunamiBookItem> TSUNAMI_BOOK =
            ITEMS.register("tsunami_book", TsunamiBookItem::new);

    /**
     * Field names mirror the registry strings in upper case. The field name only matters to Java
     * code, while the string is the stored id.
     */
    public static final RegistryObject<DelugeBookItem> DELUGE_BOOK =
            ITEMS.register("deluge_book", DelugeBookItem::new);

    /**
     * Adventurer whip, whip block throw, whirlwind whip and whip flurry are all dedicated classes
     * constructed with no arguments. This file passes them no settings, so nothing here changes
     * how any of them behaves.
     */
    public static final RegistryObject<AdventurerWhipBookItem> ADVENTURER_WHIP_BOOK =
            ITEMS.register("adventurer_whip_book", AdventurerWhipBookItem::new);

    public static final RegistryObject<RunicTrapBookItem> RUNIC_TRAP_BOOK =
            ITEMS.register("runic_trap_book", RunicTrapBookItem::new);

    /**
     * The id string and the class name must be kept in step by hand. Nothing checks that
     * "whip_block_throw_book" actually builds a WhipBlockThrowBookItem.
     */
    public static final RegistryObject<WhipBlockThrowBookItem> WHIP_BLOCK_THROW_BOOK =
            ITEMS.register("whip_block_throw_book", WhipBlockThrowBookItem::new);

    /**
     * Rune stone and runic trap are unrelated entries. Adjacent or similar names share nothing
     * beyond the register they both go through.
     */
    public static final RegistryObject<RuneStoneBookItem> RUNE_STONE_BOOK =
            ITEMS.register("rune_stone_book", RuneStoneBookItem::new);

    public static final RegistryObject<WhirlwindWhipBookItem> WHIRLWIND_WHIP_BOOK =
            ITEMS.register("whirlwind_whip_book", WhirlwindWhipBookItem::new);

    /**
     * The coprin spelling is kept identically in the class and the id, so changing either one
     * breaks only that side.
     */
    public static final RegistryObject<ArcaneCoprinBookItem> ARCANE_COPRIN_BOOK =
            ITEMS.register("arcane_coprin_book", ArcaneCoprinBookItem::new);

    public static final RegistryObject<DeathSkullsBookItem> DEATH_SKULLS_BOOK =
            ITEMS.register("death_skulls_book", DeathSkullsBookItem::new);

    /**
     * Mornesprit is spelled the same way in the id, the field and the class. The id string is what
     * must stay stable.
     */
    public static final RegistryObject<MornespritBookItem> MORNESPRIT_BOOK =
            ITEMS.register("mornesprit_book", MornespritBookItem::new);

    public static final RegistryObject<SoulRipBookItem> SOUL_RIP_BOOK =
            ITEMS.register("soul_rip_book", SoulRipBookItem::new);

    /**
     * Soul claw and soul rip are independent dedicated classes, with no shared definition passed
     * in from here.
     */
    public static final RegistryObject<SoulClawBookItem> SOUL_CLAW_BOOK =
            ITEMS.register("soul_claw_book", SoulClawBookItem::new);

    /**
     * Here a lambda replaces a constructor reference because PhysicalSpellBookItem needs
     * arguments. ShadowDanceSpellDefinition.INSTANCE and the rarity are read only when the
     * registry invokes the lambda, not while ModItems itself is initialized.
     */
    public static final RegistryObject<PhysicalSpellBookItem> SHADOW_DANCE_BOOK =
            ITEMS.register("shadow_dance_book",
                    () -> new PhysicalSpellBookItem(ShadowDanceSpellDefinition.INSTANCE, TooltipStyle.Rarity.RARE));

    /**
     * Every shared-class field has the type RegistryObject<PhysicalSpellBookItem>. An instanceof
     * test therefore cannot tell assassination from shadow dance; compare against the specific
     * field's get() instead.
     */
    public static final RegistryObject<PhysicalSpellBookItem> ASSASSINATION_BOOK =
            ITEMS.register("assassination_book",
                    () -> new PhysicalSpellBookItem(AssassinationSpellDefinition.INSTANCE, TooltipStyle.Rarity.COMMUN_RARE));

    /**
     * Every shared-class book is built from the same two inputs, a definition singleton field and
     * a TooltipStyle.Rarity constant. Adding a new book of this kind means adding one more field
     * shaped like this with a fresh id.
     */
    public static final RegistryObject<PhysicalSpellBookItem> LACERATION_BOOK =
            ITEMS.register("laceration_book",
                    () -> new PhysicalSpellBookItem(LacerationSpellDefinition.INSTANCE, TooltipStyle.Rarity.COMMUN));

    /**
     * Disguise and assassination both receive COMMUN_RARE. A tier is not unique to one book.
     */
    public static final RegistryObject<PhysicalSpellBookItem> DISGUISE_BOOK =
            ITEMS.register("disguise_book",
                    () -> new PhysicalSpellBookItem(DisguiseSpellDefinition.INSTANCE, TooltipStyle.Rarity.COMMUN_RARE));

    /**
     * For the shared class, the rarity argument is the only per-book choice made in this file.
     * Poisoning and laceration both get COMMUN.
     */
    public static final RegistryObject<PhysicalSpellBookItem> POISONING_BOOK =
            ITEMS.register("poisoning_book",
                    () -> new PhysicalSpellBookItem(PoisoningSpellDefinition.INSTANCE, TooltipStyle.Rarity.COMMUN));

    /**
     * Traced through: when items are registered, the registry calls this lambda, which builds new
     * PhysicalSpellBookItem(LowBlowSpellDefinition.INSTANCE, BASIQUE). The result is stored under
     * aylelrpgspells:low_blow_book and is what LOW_BLOW_BOOK.get() returns afterwards.
     */
    public static final RegistryObject<PhysicalSpellBookItem> LOW_BLOW_BOOK =
            ITEMS.register("low_blow_book",
                    () -> new PhysicalSpellBookItem(LowBlowSpellDefinition.INSTANCE, TooltipStyle.Rarity.BASIQUE));

    /**
     * Shadow rush gets MYTHIQUE. Across the whole file the tiers in use are BASIQUE, COMMUN,
     * COMMUN_RARE, RARE, LEGENDAIRE and MYTHIQUE.
     */
    public static final RegistryObject<PhysicalSpellBookItem> SHADOW_RUSH_BOOK =
            ITEMS.register("shadow_rush_book",
                    () -> new PhysicalSpellBookItem(ShadowRushSpellDefinition.INSTANCE, TooltipStyle.Rarity.MYTHIQUE));

    /**
     * Shadow echo gets LEGENDAIRE. Changing a shared-class book's tier means editing only this
     * second argument.
     */
    public static final RegistryObject<PhysicalSpellBookItem> SHADOW_ECHO_BOOK =
            ITEMS.register("shadow_echo_book",
                    () -> new PhysicalSpellBookItem(ShadowEchoSpellDefinition.INSTANCE, TooltipStyle.Rarity.LEGENDAIRE));

    /**
     * Ids come from the strings, not from where a call sits. Entries can be moved between sections
     * without changing any item id.
     */
    public static final RegistryObject<WanderingNoteBookItem> WANDERING_NOTE_BOOK =
            ITEMS.register("wandering_note_book", WanderingNoteBookItem::new);

    /**
     * Double arrow is a dedicated class, unlike the arrow rain, volley, piercing and disengage
     * books further down, which use the shared class.
     */
    public static final RegistryObject<DoubleArrowBookItem> DOUBLE_ARROW_BOOK =
            ITEMS.register("double_arrow_book", DoubleArrowBookItem::new);

    /**
     * The id keeps the class's own spelling of machitexch. Changing that string changes the item
     * id.
     */
    public static final RegistryObject<MachitexchTurretBookItem> MACHITEXCH_TURRET_BOOK =
            ITEMS.register("machitexch_turret_book", MachitexchTurretBookItem::new);

    /**
     * Whip flurry closes the run of dedicated-class books before the shared-class blocks that
     * follow.
     */
    public static final RegistryObject<WhipFlurryBookItem> WHIP_FLURRY_BOOK =
            ITEMS.register("whip_flurry_book", WhipFlurryBookItem::new);

    // ---- Livres WARRIOR ----

    public static final RegistryObject<PhysicalSpellBookItem> WARRIOR_WHIRLWIND_BOOK =
            ITEMS.register("warrior_whirlwind_book", () -> new PhysicalSpellBookItem(WarriorWhirlwindSpellDefinition.INSTANCE, TooltipStyle.Rarity.COMMUN_RARE));

    /**
     * The warrior books use COMMUN_RARE, COMMUN, RARE, LEGENDAIRE and BASIQUE, one each, and none
     * of them is MYTHIQUE.
     */
    public static final RegistryObject<PhysicalSpellBookItem> WARRIOR_LEAP_BOOK =
            ITEMS.register("warrior_leap_book", () -> new PhysicalSpellBookItem(WarriorLeapSpellDefinition.INSTANCE, TooltipStyle.Rarity.COMMUN));

    /**
     * Each of these one-line registrations is identical in effect to the wrapped form used
     * elsewhere. Line layout carries no meaning.
     */
    public static final RegistryObject<PhysicalSpellBookItem> WARRIOR_SHOCKWAVE_BOOK =
            ITEMS.register("warrior_shockwave_book", () -> new PhysicalSpellBookItem(WarriorShockwaveSpellDefinition.INSTANCE, TooltipStyle.Rarity.RARE));

    /**
     * Execute receives LEGENDAIRE, the highest tier given to any warrior book here.
     */
    public static final RegistryObject<PhysicalSpellBookItem> WARRIOR_EXECUTE_BOOK =
            ITEMS.register("warrior_execute_book", () -> new PhysicalSpellBookItem(WarriorExecuteSpellDefinition.INSTANCE, TooltipStyle.Rarity.LEGENDAIRE));

    /**
     * Unleashed receives BASIQUE even though it sits last in its block. Order in the file says
     * nothing about a book's tier.
     */
    public static final RegistryObject<PhysicalSpellBookItem> WARRIOR_UNLEASHED_BOOK =
            ITEMS.register("warrior_unleashed_book", () -> new PhysicalSpellBookItem(WarriorUnleashedSpellDefinition.INSTANCE, TooltipStyle.Rarity.BASIQUE));

    /**
     * Arrow rain and the other arrow books sit below the warrior heading, but headings are plain
     * comments. They do not group or tag registrations in any way.
     */
    public static final RegistryObject<PhysicalSpellBookItem> ARROW_RAIN_BOOK =
            ITEMS.register("arrow_rain_book",
                    () -> new PhysicalSpellBookItem(ArrowRainSpellDefinition.INSTANCE, TooltipStyle.Rarity.COMMUN_RARE));

    public static final RegistryObject<PhysicalSpellBookItem> ARROW_VOLLEY_BOOK =
            ITEMS.register("arrow_volley_book",
                    () -> new PhysicalSpellBookItem(ArrowVolleySpellDefinition.INSTANCE, TooltipStyle.Rarity.RARE));

    /**
     * Piercing arrow gets LEGENDAIRE, arrow volley RARE and arrow rain COMMUN_RARE.
     */
    public static final RegistryObject<PhysicalSpellBookItem> PIERCING_ARROW_BOOK =
            ITEMS.register("piercing_arrow_book",
                    () -> new PhysicalSpellBookItem(PiercingArrowSpellDefinition.INSTANCE, TooltipStyle.Rarity.LEGENDAIRE));

    public static final RegistryObject<PhysicalSpellBookItem> DISENGAGE_SHOT_BOOK =
            ITEMS.register("disengage_shot_book",
                    () -> new PhysicalSpellBookItem(DisengageShotSpellDefinition.INSTANCE, TooltipStyle.Rarity.BASIQUE));

    /**
     * Taunt and staccato both receive BASIQUE, the tier given most often to the first book of a
     * group.
     */
    public static final RegistryObject<PhysicalSpellBookItem> TAUNT_BOOK =
            ITEMS.register("taunt_book",
                    () -> new PhysicalSpellBookItem(TauntSpellDefinition.INSTANCE, TooltipStyle.Rarity.BASIQUE));

    public static final RegistryObject<PhysicalSpellBookItem> STACCATO_BOOK =
            ITEMS.register("staccato_book",
                    () -> new PhysicalSpellBookItem(StaccatoSpellDefinition.INSTANCE, TooltipStyle.Rarity.BASIQUE));

    /**
     * The musical books (staccato, tunnel, rampart ballad, symphonic wave) cover BASIQUE,
     * COMMUN_RARE, RARE and LEGENDAIRE in that order.
     */
    public static final RegistryObject<PhysicalSpellBookItem> MUSICAL_TUNNEL_BOOK =
            ITEMS.register("musical_tunnel_book",
                    () -> new PhysicalSpellBookItem(MusicalTunnelSpellDefinition.INSTANCE, TooltipStyle.Rarity.COMMUN_RARE));

    public static final RegistryObject<PhysicalSpellBookItem> RAMPART_BALLAD_BOOK =
            ITEMS.register("rampart_ballad_book",
                    () -> new PhysicalSpellBookItem(RampartBalladSpellDefinition.INSTANCE, TooltipStyle.Rarity.RARE));

    public static final RegistryObject<PhysicalSpellBookItem> SYMPHONIC_WAVE_BOOK =
            ITEMS.register("symphonic_wave_book",
                    () -> new PhysicalSpellBookItem(SymphonicWaveSpellDefinition.INSTANCE, TooltipStyle.Rarity.LEGENDAIRE));

    /**
     * Thread blade and thread glide share a theme but not a tier: BASIQUE here, LEGENDAIRE for
     * glide.
     */
    public static final RegistryObject<PhysicalSpellBookItem> THREAD_BLADE_BOOK =
            ITEMS.register("thread_blade_book",
                    () -> new PhysicalSpellBookItem(ThreadBladeSpellDefinition.INSTANCE, TooltipStyle.Rarity.BASIQUE));

    public static final RegistryObject<PhysicalSpellBookItem> PICKPOCKET_BOOK =
            ITEMS.register("pickpocket_book",
                    () -> new PhysicalSpellBookItem(PickpocketSpellDefinition.INSTANCE, TooltipStyle.Rarity.COMMUN));

    /**
     * Dagger fan, ricochet dagger and dagger torrent use COMMUN, COMMUN_RARE and COMMUN_RARE.
     */
    public static final RegistryObject<PhysicalSpellBookItem> DAGGER_FAN_BOOK =
            ITEMS.register("dagger_fan_book",
                    () -> new PhysicalSpellBookItem(DaggerFanSpellDefinition.INSTANCE, TooltipStyle.Rarity.COMMUN));

    public static final RegistryObject<PhysicalSpellBookItem> RICOCHET_DAGGER_BOOK =
            ITEMS.register("ricochet_dagger_book",
                    () -> new PhysicalSpellBookItem(RicochetDaggerSpellDefinition.INSTANCE, TooltipStyle.Rarity.COMMUN_RARE));

    public static final RegistryObject<PhysicalSpellBookItem> THREAD_GLIDE_BOOK =
            ITEMS.register("thread_glide_book",
                    () -> new PhysicalSpellBookItem(ThreadGlideSpellDefinition.INSTANCE, TooltipStyle.Rarity.LEGENDAIRE));

    /**
     * Each shared-class registration builds its own PhysicalSpellBookItem, so books that share a
     * rarity are still distinct items.
     */
    public static final RegistryObject<PhysicalSpellBookItem> DAGGER_TORRENT_BOOK =
            ITEMS.register("dagger_torrent_book",
                    () -> new PhysicalSpellBookItem(DaggerTorrentSpellDefinition.INSTANCE, TooltipStyle.Rarity.COMMUN_RARE));

    public static final RegistryObject<PhysicalSpellBookItem> COUNTER_STRIKE_BOOK =
            ITEMS.register("counter_strike_book",
                    () -> new PhysicalSpellBookItem(CounterStrikeSpellDefinition.INSTANCE, TooltipStyle.Rarity.RARE));

    /**
     * Steel web is the second MYTHIQUE shared-class book so far, after shadow rush.
     */
    public static final RegistryObject<PhysicalSpellBookItem> STEEL_WEB_BOOK =
            ITEMS.register("steel_web_book",
                    () -> new PhysicalSpellBookItem(SteelWebSpellDefinition.INSTANCE, TooltipStyle.Rarity.MYTHIQUE));

    /**
     * The dedicated-class pattern resumes for the frost, lightning, earth and wind books. Each
     * supplier is a constructor reference, and each field is typed to its own subclass.
     */
    public static final RegistryObject<FrostBoltBookItem> FROST_BOLT_BOOK =
            ITEMS.register("frost_bolt_book", FrostBoltBookItem::new);

    public static final RegistryObject<FrostPathBookItem> FROST_PATH_BOOK =
            ITEMS.register("frost_path_book", FrostPathBookItem::new);

    /**
     * Lightning and chain lightning are separate classes. Neither receives a definition or a
     * rarity from here.
     */
    public static final RegistryObject<LightningBookItem> LIGHTNING_BOOK =
            ITEMS.register("lightning_book", LightningBookItem::new);

    public static final RegistryObject<ChainLightningBookItem> CHAIN_LIGHTNING_BOOK =
            ITEMS.register("chain_lightning_book", ChainLightningBookItem::new);

    public static final RegistryObject<EarthSpikeBookItem> EARTH_SPIKE_BOOK =
            ITEMS.register("earth_spike_book", EarthSpikeBookItem::new);

    /**
     * Earth spike and earth rift follow the same pairing as the frost and lightning books.
     */
    public static final RegistryObject<EarthRiftBookItem> EARTH_RIFT_BOOK =
            ITEMS.register("earth_rift_book", EarthRiftBookItem::new);

    public static final RegistryObject<WindSpiralBookItem> WIND_SPIRAL_BOOK =
            ITEMS.register("wind_spiral_book", WindSpiralBookItem::new);

    public static final RegistryObject<GustBookItem> GUST_BOOK =
            ITEMS.register("gust_book", GustBookItem::new);

    /**
     * Elemental convergence is a dedicated class too, so whatever combines elements inside it is
     * not configured in this file.
     */
    public static final RegistryObject<ElementalConvergenceBookItem> ELEMENTAL_CONVERGENCE_BOOK =
            ITEMS.register("elemental_convergence_book", ElementalConvergenceBookItem::new);

    // ---- Livres Snow ----

    public static final RegistryObject<SnowPowderBookItem> SNOW_POWDER_BOOK =
            ITEMS.register("snow_powder_book", SnowPowderBookItem::new);

    /**
     * The snow books are all dedicated classes built with no arguments.
     */
    public static final RegistryObject<SnowStormBookItem> SNOW_STORM_BOOK =
            ITEMS.register("snow_storm_book", SnowStormBookItem::new);

    public static final RegistryObject<SnowballConductorBookItem> SNOWBALL_CONDUCTOR_BOOK =
            ITEMS.register("snowball_conductor_book", SnowballConductorBookItem::new);

    /**
     * Rolling snowball is the last snow book built from a spell.book class.
     */
    public static final RegistryObject<RollingSnowballBookItem> ROLLING_SNOWBALL_BOOK =
            ITEMS.register("rolling_snowball_book", RollingSnowballBookItem::new);

    /**
     * WrappedSnowGrimoireItem, like ArcaneInkItem and SpellMasterItem, has no import. Java
     * therefore resolves it to this same item package, not to spell.book.
     */
    public static final RegistryObject<WrappedSnowGrimoireItem> WRAPPED_SNOW_GRIMOIRE =
            ITEMS.register("wrapped_snow_grimoire", WrappedSnowGrimoireItem::new);

    /**
     * Judgment hammer reuses the shared class with COMMUN. It sits under the snow heading only by
     * placement, which has no effect.
     */
    public static final RegistryObject<PhysicalSpellBookItem> JUDGMENT_HAMMER_BOOK =
            ITEMS.register("judgment_hammer_book",
                    () -> new PhysicalSpellBookItem(JudgmentHammerSpellDefinition.INSTANCE, TooltipStyle.Rarity.COMMUN));

    public static final RegistryObject<PhysicalSpellBookItem> SACRED_LIGHT_BOOK =
            ITEMS.register("sacred_light_book",
                    () -> new PhysicalSpellBookItem(SacredLightSpellDefinition.INSTANCE, TooltipStyle.Rarity.COMMUN));

    /**
     * Consecration gets COMMUN_RARE. The light-themed books rise from COMMUN up to MYTHIQUE by
     * michael spear.
     */
    public static final RegistryObject<PhysicalSpellBookItem> CONSECRATION_BOOK =
            ITEMS.register("consecration_book",
                    () -> new PhysicalSpellBookItem(ConsecrationSpellDefinition.INSTANCE, TooltipStyle.Rarity.COMMUN_RARE));

    public static final RegistryObject<PhysicalSpellBookItem> CELESTIAL_AVATAR_BOOK =
            ITEMS.register("celestial_avatar_book",
                    () -> new PhysicalSpellBookItem(CelestialAvatarSpellDefinition.INSTANCE, TooltipStyle.Rarity.RARE));

    /**
     * Light angel gets LEGENDAIRE, the tier just under the MYTHIQUE given to the next entry.
     */
    public static final RegistryObject<PhysicalSpellBookItem> LIGHT_ANGEL_BOOK =
            ITEMS.register("light_angel_book",
                    () -> new PhysicalSpellBookItem(LightAngelSpellDefinition.INSTANCE, TooltipStyle.Rarity.LEGENDAIRE));

    /**
     * Michael spear is the MYTHIQUE entry of the light-themed books.
     */
    public static final RegistryObject<PhysicalSpellBookItem> MICHAEL_SPEAR_BOOK =
            ITEMS.register("michael_spear_book",
                    () -> new PhysicalSpellBookItem(MichaelSpearSpellDefinition.INSTANCE, TooltipStyle.Rarity.MYTHIQUE));

    // ---- Livres KNIGHT ----

    public static final RegistryObject<PhysicalSpellBookItem> KNIGHT_FLAIL_BOOK =
            ITEMS.register("knight_flail_book",
                    () -> new PhysicalSpellBookItem(KnightFlailSpellDefinition.INSTANCE, TooltipStyle.Rarity.BASIQUE));

    /**
     * Including the flail above, the knight books use each of the six tiers exactly once, from
     * BASIQUE for the flail to MYTHIQUE for the sentence.
     */
    public static final RegistryObject<PhysicalSpellBookItem> KNIGHT_LANCE_BOOK =
            ITEMS.register("knight_lance_book",
                    () -> new PhysicalSpellBookItem(KnightLanceSpellDefinition.INSTANCE, TooltipStyle.Rarity.COMMUN));

    public static final RegistryObject<PhysicalSpellBookItem> KNIGHT_DRAW_SLASH_BOOK =
            ITEMS.register("knight_draw_slash_book",
                    () -> new PhysicalSpellBookItem(KnightDrawSlashSpellDefinition.INSTANCE, TooltipStyle.Rarity.COMMUN_RARE));

    /**
     * Lance charge and lance are separate definitions and separate ids. They share nothing but the
     * shared book class.
     */
    public static final RegistryObject<PhysicalSpellBookItem> KNIGHT_LANCE_CHARGE_BOOK =
            ITEMS.register("knight_lance_charge_book",
                    () -> new PhysicalSpellBookItem(KnightLanceChargeSpellDefinition.INSTANCE, TooltipStyle.Rarity.RARE));

    public static final RegistryObject<PhysicalSpellBookItem> KNIGHT_CROSS_BOOK =
            ITEMS.register("knight_cross_book",
                    () -> new PhysicalSpellBookItem(KnightCrossSpellDefinition.INSTANCE, TooltipStyle.Rarity.LEGENDAIRE));

    /**
     * Knight sentence gets MYTHIQUE.
     */
    public static final RegistryObject<PhysicalSpellBookItem> KNIGHT_SENTENCE_BOOK =
            ITEMS.register("knight_sentence_book",
                    () -> new PhysicalSpellBookItem(KnightSentenceSpellDefinition.INSTANCE, TooltipStyle.Rarity.MYTHIQUE));

    /**
     * The water books placed here are ordinary shared-class entries. Geyser and shield both get
     * COMMUN_RARE, and spout gets RARE.
     */
    public static final RegistryObject<PhysicalSpellBookItem> WATER_GEYSER_BOOK =
            ITEMS.register("water_geyser_book",
                    () -> new PhysicalSpellBookItem(WaterGeyserSpellDefinition.INSTANCE, TooltipStyle.Rarity.COMMUN_RARE));

    public static final RegistryObject<PhysicalSpellBookItem> WATER_SPOUT_BOOK =
            ITEMS.register("water_spout_book",
                    () -> new PhysicalSpellBookItem(WaterSpoutSpellDefinition.INSTANCE, TooltipStyle.Rarity.RARE));

    public static final RegistryObject<PhysicalSpellBookItem> WATER_SHIELD_BOOK =
            ITEMS.register("water_shield_book",
                    () -> new PhysicalSpellBookItem(WaterShieldSpellDefinition.INSTANCE, TooltipStyle.Rarity.COMMUN_RARE));

    // ---- Livres ARCANE ----

    public static final RegistryObject<PhysicalSpellBookItem> ARCANE_BLAST_BOOK =
            ITEMS.register("arcane_blast_book",
                    () -> new PhysicalSpellBookItem(ArcaneBlastSpellDefinition.INSTANCE, TooltipStyle.Rarity.BASIQUE));

    /**
     * Arcane transfer and arcane missiles both receive COMMUN, so the arcane set has two COMMUN
     * books and no RARE one.
     */
    public static final RegistryObject<PhysicalSpellBookItem> ARCANE_TRANSFER_BOOK =
            ITEMS.register("arcane_transfer_book",
                    () -> new PhysicalSpellBookItem(ArcaneTransferSpellDefinition.INSTANCE, TooltipStyle.Rarity.COMMUN));

    public static final RegistryObject<PhysicalSpellBookItem> ARCANE_MISSILES_BOOK =
            ITEMS.register("arcane_missiles_book",
                    () -> new PhysicalSpellBookItem(ArcaneMissilesSpellDefinition.INSTANCE, TooltipStyle.Rarity.COMMUN));

    /**
     * Arcane orb gets COMMUN_RARE. It is unrelated to the dedicated AQUATIC_ORB_BOOK despite the
     * similar name.
     */
    public static final RegistryObject<PhysicalSpellBookItem> ARCANE_ORB_BOOK =
            ITEMS.register("arcane_orb_book",
                    () -> new PhysicalSpellBookItem(ArcaneOrbSpellDefinition.INSTANCE, TooltipStyle.Rarity.COMMUN_RARE));

    /**
     * Time stasis gets LEGENDAIRE.
     */
    public static final RegistryObject<PhysicalSpellBookItem> TIME_STASIS_BOOK =
            ITEMS.register("time_stasis_book",
                    () -> new PhysicalSpellBookItem(TimeStasisSpellDefinition.INSTANCE, TooltipStyle.Rarity.LEGENDAIRE));

    /**
     * Singularity gets MYTHIQUE and is the last shared-class book. Its handle, like every other
     * one here, must not be read with get() before item registration has run.
     */
    public static final RegistryObject<PhysicalSpellBookItem> SINGULARITY_BOOK =
            ITEMS.register("singularity_book",
                    () -> new PhysicalSpellBookItem(SingularitySpellDefinition.INSTANCE, TooltipStyle.Rarity.MYTHIQUE));

    // ---- Spell Master ----

    public static final RegistryObject<SpellMasterItem> SPELL_MASTER =
            ITEMS.register("spell_master", SpellMasterItem::new);
}
