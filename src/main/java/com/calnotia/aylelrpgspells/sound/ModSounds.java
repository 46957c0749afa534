/*
 * Declares the mod's custom sound events and queues each one for Forge's sound registry. Every
 * public constant is produced by the private register helper, which adds a lazily built SoundEvent
 * to the shared SOUNDS deferred register under the aylelrpgspells namespace. The constants are
 * handles that exist as soon as the class loads but hold no SoundEvent until SOUNDS has been
 * attached to the mod event bus and the sound registry event has run. The class is a static
 * holder, and the order of its static fields matters because they initialise top to bottom.
 */
package com.calnotia.aylelrpgspells.sound;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registra los SoundEvent custom que reproducen los spells.
 * Cada entrada es un {@link RegistryObject} de {@link SoundEvent} con la
 * clave indicada bajo el namespace {@code aylelrpgspells}.
 */
public final class ModSounds {

    /**
     * Must stay above every register call: static fields initialise in textual order, so if this
     * line moved below a constant, register would run against a null SOUNDS and class
     * initialisation would fail. Its namespace string must also equal the one built in register,
     * or the registry key and the SoundEvent's own location would name different sounds.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "aylelrpgspells");

    // --- Agua -------------------------------------------------------------
    /** Loop de Water Torrent. */
    public static final RegistryObject<SoundEvent> WATER_TORRENT_LOOP =
            register("spell.water_torrent.loop");

    // --- Muerto / Necromancia --------------------------------------------
    public static final RegistryObject<SoundEvent> SKULL_LAUNCH = register("spell.death_skulls.launch");
    /**
     * The key path does not have to echo the constant name. SKULL_IMPACT is stored as
     * aylelrpgspells:spell.death_skulls.impact, and that path is what asset files must use to
     * refer to it.
     */
    public static final RegistryObject<SoundEvent> SKULL_IMPACT = register("spell.death_skulls.impact");
    /** Susurro de Mornesprit. */
    public static final RegistryObject<SoundEvent> MORNESPRIT_WHISPER =
            register("entity.mornesprit.whisper");

    // --- Musical ----------------------------------------------------------
    /** Nota de Wandering Note (tono harpa). */
    public static final RegistryObject<SoundEvent> WANDERING_NOTE_HARP =
            register("spell.wandering_note.harp");
    /** Nota de Staccato. */
    public static final RegistryObject<SoundEvent> STACCATO_NOTE =
            register("spell.staccato.note");
    /** Apertura de Musical Tunnel. */
    public static final RegistryObject<SoundEvent> MUSICAL_TUNNEL_OPEN =
            register("spell.musical_tunnel.open");
    /** Travesía dentro del túnel. */
    public static final RegistryObject<SoundEvent> MUSICAL_TUNNEL_TRAVEL =
            register("spell.musical_tunnel.travel");
    /** Rampart Ballad. */
    public static final RegistryObject<SoundEvent> RAMPART_BALLAD =
            register("spell.rampart_ballad.play");
    /** Lanzamiento de Symphonic Wave. */
    public static final RegistryObject<SoundEvent> SYMPHONIC_WAVE =
            register("spell.symphonic_wave.cast");
    /** Pulso de Symphonic Wave. */
    public static final RegistryObject<SoundEvent> SYMPHONIC_WAVE_PULSE =
            register("spell.symphonic_wave.pulse");

    // --- Ladron -----------------------------------------------------------
    /** Lanzamiento de daga. */
    public static final RegistryObject<SoundEvent> THIEF_DAGGER_THROW =
            register("spell.thief.dagger_throw");
    /** Impacto de daga sobre objetivo. */
    public static final RegistryObject<SoundEvent> THIEF_DAGGER_HIT =
            register("spell.thief.dagger_hit");
    /** Recall de daga. */
    public static final RegistryObject<SoundEvent> THIEF_DAGGER_RECALL =
            register("spell.thief.dagger_recall");
    /** Burst de sombra. */
    public static final RegistryObject<SoundEvent> THIEF_SHADOW_BURST =
            register("spell.thief.shadow_burst");
    /** Pickpocket. */
    public static final RegistryObject<SoundEvent> THIEF_PICKPOCKET =
            register("spell.thief.pickpocket");

    // --- Asesino ----------------------------------------------------------
    public static final RegistryObject<SoundEvent> ASSASSIN_SHADOW_SWAP =
            register("spell.assassin.shadow_swap");
    /**
     * Each constant is only a RegistryObject handle. Calling get() on it before the registry event
     * has filled it fails, so code holding these must wait until registration has finished before
     * asking for the sound.
     */
    public static final RegistryObject<SoundEvent> ASSASSIN_SHADOW_STRIKE =
            register("spell.assassin.shadow_strike");

    // --- Paladin ----------------------------------------------------------
    /** Impacto de Holy Hammer. */
    public static final RegistryObject<SoundEvent> PALADIN_HOLY_HAMMER_IMPACT =
            register("spell.paladin.holy_hammer_impact");
    /** Impacto de Judgment Hammer. */
    public static final RegistryObject<SoundEvent> PALADIN_JUDGMENT_HAMMER_HIT =
            register("spell.paladin.judgment_hammer_hit");
    /** Curación de Sacred Light. */
    public static final RegistryObject<SoundEvent> PALADIN_SACRED_LIGHT_HEAL =
            register("spell.paladin.sacred_light_heal");
    /** Zona Consecration. */
    public static final RegistryObject<SoundEvent> PALADIN_CONSECRATION =
            register("spell.paladin.consecration");

    // --- Paladin ULT ------------------------------------------------------
    public static final RegistryObject<SoundEvent> PALADIN_CELESTIAL_AVATAR =
            register("spell.paladin.celestial_avatar");
    /**
     * Summon, strike and vanish are three separate events under one light_angel prefix, so each
     * moment can be mapped to its own sound definition and played independently.
     */
    public static final RegistryObject<SoundEvent> PALADIN_LIGHT_ANGEL_SUMMON =
            register("spell.paladin.light_angel_summon");
    public static final RegistryObject<SoundEvent> PALADIN_LIGHT_ANGEL_STRIKE =
            register("spell.paladin.light_angel_strike");
    public static final RegistryObject<SoundEvent> PALADIN_LIGHT_ANGEL_VANISH =
            register("spell.paladin.light_angel_vanish");
    /**
     * Stored as aylelrpgspells:spell.paladin.michael_spear. Renaming the string changes the
     * registry key and breaks any asset that still uses the old path.
     */
    public static final RegistryObject<SoundEvent> PALADIN_MICHAEL_SPEAR =
            register("spell.paladin.michael_spear");

    // --- MAGOS ------------------------------------------------------------
    public static final RegistryObject<SoundEvent> MAGE_LIGHTNING =
            register("spell.mage.lightning");
    /**
     * Paths may contain dots and underscores, which ResourceLocation accepts in paths. For
     * example, spell.mage.chain_lightning is a valid path as written.
     */
    public static final RegistryObject<SoundEvent> MAGE_CHAIN_LIGHTNING =
            register("spell.mage.chain_lightning");
    public static final RegistryObject<SoundEvent> MAGE_EARTH_SPIKE =
            register("spell.mage.earth_spike");
    public static final RegistryObject<SoundEvent> MAGE_EARTH_RIFT =
            register("spell.mage.earth_rift");
    public static final RegistryObject<SoundEvent> MAGE_WIND_SPIRAL =
            register("spell.mage.wind_spiral");
    public static final RegistryObject<SoundEvent> MAGE_GUST =
            register("spell.mage.gust");
    public static final RegistryObject<SoundEvent> MAGE_GUST_WALL =
            register("spell.mage.gust_wall");
    public static final RegistryObject<SoundEvent> MAGE_CONVERGENCE =
            register("spell.mage.convergence");
    /**
     * Cast and impact are registered as distinct events rather than one reused sound, so the two
     * moments of a fireball can carry different sounds.
     */
    public static final RegistryObject<SoundEvent> MAGE_FIREBALL_CAST =
            register("spell.mage.fireball_cast");
    public static final RegistryObject<SoundEvent> MAGE_FIREBALL_IMPACT =
            register("spell.mage.fireball_impact");
    public static final RegistryObject<SoundEvent> MAGE_BIG_FIREBALL_CAST =
            register("spell.mage.big_fireball_cast");
    public static final RegistryObject<SoundEvent> MAGE_BIG_FIREBALL_IMPACT =
            register("spell.mage.big_fireball_impact");
    public static final RegistryObject<SoundEvent> MAGE_AQUATIC_ORB_CAST =
            register("spell.mage.aquatic_orb_cast");
    public static final RegistryObject<SoundEvent> MAGE_AQUATIC_ORB_IMPACT =
            register("spell.mage.aquatic_orb_impact");
    public static final RegistryObject<SoundEvent> MAGE_WATER_BUBBLE_CAST =
            register("spell.mage.water_bubble_cast");
    public static final RegistryObject<SoundEvent> MAGE_WATER_BUBBLE_POP =
            register("spell.mage.water_bubble_pop");
    public static final RegistryObject<SoundEvent> MAGE_TSUNAMI =
            register("spell.mage.tsunami");
    public static final RegistryObject<SoundEvent> MAGE_FROST_BOLT_CAST =
            register("spell.mage.frost_bolt_cast");
    public static final RegistryObject<SoundEvent> MAGE_FROST_BOLT_IMPACT =
            register("spell.mage.frost_bolt_impact");
    /**
     * The freeze and end events share the frost_path segment but are independent registry entries.
     * Removing one leaves the other untouched.
     */
    public static final RegistryObject<SoundEvent> MAGE_FROST_PATH_FREEZE =
            register("spell.mage.frost_path_freeze");
    public static final RegistryObject<SoundEvent> MAGE_FROST_PATH_END =
            register("spell.mage.frost_path_end");

    // --- KNIGHT SPELLS ----------------------------------------------------
    public static final RegistryObject<SoundEvent> KNIGHT_FLAIL_SWING =
            register("spell.knight.flail_swing");
    public static final RegistryObject<SoundEvent> KNIGHT_FLAIL_IMPACT =
            register("spell.knight.flail_impact");
    public static final RegistryObject<SoundEvent> KNIGHT_STUN =
            register("spell.knight.stun");
    public static final RegistryObject<SoundEvent> KNIGHT_ARMOR_BREAK =
            register("spell.knight.armor_break");
    public static final RegistryObject<SoundEvent> KNIGHT_LANCE_APPEAR =
            register("spell.knight.lance_appear");
    public static final RegistryObject<SoundEvent> KNIGHT_LANCE_SWING =
            register("spell.knight.lance_swing");
    public static final RegistryObject<SoundEvent> KNIGHT_LANCE_HIT =
            register("spell.knight.lance_hit");
    public static final RegistryObject<SoundEvent> KNIGHT_LANCE_RISE =
            register("spell.knight.lance_rise");
    public static final RegistryObject<SoundEvent> KNIGHT_LANCE_LAUNCH =
            register("spell.knight.lance_launch");
    public static final RegistryObject<SoundEvent> KNIGHT_FALL_LAND =
            register("spell.knight.fall_land");
    /**
     * Draw and draw_hit are two keys under the knight prefix. Each path must be unique within
     * SOUNDS, or DeferredRegister rejects the second registration while this class is still
     * initialising.
     */
    public static final RegistryObject<SoundEvent> KNIGHT_DRAW =
            register("spell.knight.draw");
    public static final RegistryObject<SoundEvent> KNIGHT_DRAW_HIT =
            register("spell.knight.draw_hit");
    public static final RegistryObject<SoundEvent> KNIGHT_BLADE_SING =
            register("spell.knight.blade_sing");
    public static final RegistryObject<SoundEvent> KNIGHT_BLADE_HIT =
            register("spell.knight.blade_hit");
    public static final RegistryObject<SoundEvent> KNIGHT_SHEATHE =
            register("spell.knight.sheathe");
    /**
     * The lance_charge, charge_tier and charge_full entries are separate events, so each stage of
     * a charge can sound different without sharing one definition.
     */
    public static final RegistryObject<SoundEvent> KNIGHT_LANCE_CHARGE =
            register("spell.knight.lance_charge");
    public static final RegistryObject<SoundEvent> KNIGHT_CHARGE_TIER =
            register("spell.knight.charge_tier");
    public static final RegistryObject<SoundEvent> KNIGHT_CHARGE_FULL =
            register("spell.knight.charge_full");
    public static final RegistryObject<SoundEvent> KNIGHT_LANCE_DASH =
            register("spell.knight.lance_dash");
    public static final RegistryObject<SoundEvent> KNIGHT_LANCE_IMPALE =
            register("spell.knight.lance_impale");
    public static final RegistryObject<SoundEvent> KNIGHT_LANCE_BRAKE =
            register("spell.knight.lance_brake");
    public static final RegistryObject<SoundEvent> KNIGHT_LANCE_WALL =
            register("spell.knight.lance_wall");
    /**
     * The cross_* group (draw, spin, cut, launch, echo, hit) registers six keys. Adding a seventh
     * only needs another register call with an unused path.
     */
    public static final RegistryObject<SoundEvent> KNIGHT_CROSS_DRAW =
            register("spell.knight.cross_draw");
    public static final RegistryObject<SoundEvent> KNIGHT_CROSS_SPIN =
            register("spell.knight.cross_spin");
    public static final RegistryObject<SoundEvent> KNIGHT_CROSS_CUT =
            register("spell.knight.cross_cut");
    public static final RegistryObject<SoundEvent> KNIGHT_CROSS_LAUNCH =
            register("spell.knight.cross_launch");
    public static final RegistryObject<SoundEvent> KNIGHT_CROSS_ECHO =
            register("spell.knight.cross_echo");
    public static final RegistryObject<SoundEvent> KNIGHT_CROSS_HIT =
            register("spell.knight.cross_hit");
    /**
     * The sentence_* group holds six more distinct paths. Their order here has no effect on
     * playback, only on the order in which entries are queued in SOUNDS.
     */
    public static final RegistryObject<SoundEvent> KNIGHT_SENTENCE_LOCK =
            register("spell.knight.sentence_lock");
    public static final RegistryObject<SoundEvent> KNIGHT_SENTENCE_DRAW =
            register("spell.knight.sentence_draw");
    public static final RegistryObject<SoundEvent> KNIGHT_SENTENCE_RISE =
            register("spell.knight.sentence_rise");
    public static final RegistryObject<SoundEvent> KNIGHT_SENTENCE_FINAL =
            register("spell.knight.sentence_final");
    public static final RegistryObject<SoundEvent> KNIGHT_SENTENCE_STRIKE =
            register("spell.knight.sentence_strike");
    public static final RegistryObject<SoundEvent> KNIGHT_SENTENCE_IMPACT =
            register("spell.knight.sentence_impact");

    // --- WATER SPELLS -----------------------------------------------------
    public static final RegistryObject<SoundEvent> WATER_GEYSER_RUMBLE =
            register("spell.water_geyser.rumble");
    /**
     * The water_geyser rumble and erupt events use a separate water_geyser path segment rather
     * than the spell.mage.* prefix used by the mage water sounds.
     */
    public static final RegistryObject<SoundEvent> WATER_GEYSER_ERUPT =
            register("spell.water_geyser.erupt");
    public static final RegistryObject<SoundEvent> WATER_SPOUT_CHARGE =
            register("spell.water_spout.charge");
    public static final RegistryObject<SoundEvent> WATER_SPOUT_JET =
            register("spell.water_spout.jet");
    public static final RegistryObject<SoundEvent> WATER_SPOUT_BURST =
            register("spell.water_spout.burst");
    public static final RegistryObject<SoundEvent> WATER_SHIELD_FORM =
            register("spell.water_shield.form");
    public static final RegistryObject<SoundEvent> WATER_SHIELD_WAVE =
            register("spell.water_shield.wave");

    // --- ARCANE SPELLS ----------------------------------------------------
    public static final RegistryObject<SoundEvent> ARCANE_SIGNATURE =
            register("spell.arcane.signature");
    /**
     * Path prefixes are free-form. spell.arcane.impact and spell.arcane_blast.cast live side by
     * side, and only the full path has to be unique.
     */
    public static final RegistryObject<SoundEvent> ARCANE_IMPACT =
            register("spell.arcane.impact");
    public static final RegistryObject<SoundEvent> ARCANE_BLAST_CAST =
            register("spell.arcane_blast.cast");
    public static final RegistryObject<SoundEvent> ARCANE_TRANSFER =
            register("spell.arcane_transfer.cast");
    public static final RegistryObject<SoundEvent> ARCANE_ORB_CAST =
            register("spell.arcane_orb.cast");

    // --- TIME SPELLS ------------------------------------------------------
    public static final RegistryObject<SoundEvent> TIME_STASIS_TICK =
            register("spell.time_stasis.tick");
    /**
     * Tick and tock are two registered events, so a caller can alternate between them instead of
     * repeating one sound.
     */
    public static final RegistryObject<SoundEvent> TIME_STASIS_TOCK =
            register("spell.time_stasis.tock");
    /**
     * The constant is named SINGULARITY, but its path ends in .cast, so the key is
     * aylelrpgspells:spell.singularity.cast.
     */
    public static final RegistryObject<SoundEvent> SINGULARITY =
            register("spell.singularity.cast");

    /**
     * Private so the class cannot be instantiated, since all of its state is static registry data.
     */
    private ModSounds() {}

    /**
     * Uses name twice, as the DeferredRegister entry name and as the path of the SoundEvent's own
     * location, so the two always agree. The handle is returned at once, but the supplier runs
     * later during registration. A duplicate name is rejected immediately while the class
     * initialises, whereas a malformed path only surfaces when the supplier runs.
     */
    private static RegistryObject<SoundEvent> register(String name) {
        // Builds the event from the namespace and the given path. For example, "spell.mage.gust"
        // becomes aylelrpgspells:spell.mage.gust. ResourceLocation validates the path here, so an
        // uppercase letter or a space in name throws during the registry event rather than at
        // class load.
        return SOUNDS.register(name, () -> SoundEvent.m_262824_(
                ResourceLocation.fromNamespaceAndPath("aylelrpgspells", name)));
    }
}
