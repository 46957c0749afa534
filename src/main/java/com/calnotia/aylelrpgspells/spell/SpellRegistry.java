/*
 * Keeps one static table that maps a spell id to its ISpellDefinition. init fills it from the
 * built-in definitions, and register stays open for more. Entries keep their insertion order, the
 * first definition seen for an id wins, and nothing is ever removed or replaced. get and isKnown
 * answer lookups, and getAll hands out a read-only view for iteration. Every member is static, so
 * all callers share the same table, and init or register must run before lookups can find the
 * built-in spells.
 */
package com.calnotia.aylelrpgspells.spell;

import com.calnotia.aylelrpgspells.spell.builtin.AdventurerWhipSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.AquaticOrbSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ArcaneBlastSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ArcaneCoprinSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ArcaneMissilesSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ArcaneOrbSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ArcaneTransferSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ArrowRainSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ArrowVolleySpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.AssassinationSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.CelestialAvatarSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ChainLightningSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ConsecrationSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.CounterStrikeSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.DaggerFanSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.DaggerTorrentSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.DeathSkullsSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.DelugeSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.DisengageShotSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.DisguiseSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.DoubleArrowSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.EarthRiftSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.EarthSpikeSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ElementalConvergenceSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.FireballSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.FrostBoltSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.FrostPathSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.GustSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.HolyHammerSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.InvisibilitySpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.JudgmentHammerSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.KnightCrossSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.KnightDrawSlashSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.KnightFlailSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.KnightLanceChargeSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.KnightLanceSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.KnightSentenceSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.LacerationSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.LightAngelSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.LightningSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.LowBlowSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.MachitexchTurretSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.MichaelSpearSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.MornespritSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.MusicalTunnelSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.PickpocketSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.PiercingArrowSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.PoisoningSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.RampartBalladSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.RicochetDaggerSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.RollingSnowballSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.RuneStoneSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.RunicTrapSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.SacredLightSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ShadowDanceSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ShadowEchoSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ShadowRushSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.SingularitySpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.SnowPowderSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.SnowStormSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.SnowballConductorSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.SoulClawSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.SoulRipSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.StaccatoSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.SteelWebSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.SymphonicWaveSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.TauntSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ThreadBladeSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ThreadGlideSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.TimeStasisSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.TorrentSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.TsunamiSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.WanderingNoteSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.WarriorExecuteSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.WarriorLeapSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.WarriorShockwaveSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.WarriorUnleashedSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.WarriorWhirlwindSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.WaterBubbleSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.WaterGeyserSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.WaterShieldSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.WaterSpoutSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.WhipBlockThrowSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.WhipFlurrySpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.WhirlwindWhipSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.WindSpiralSpellDefinition;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class SpellRegistry {

    /**
     * Keyed by each definition's getId(). LinkedHashMap keeps the order in which ids were first
     * put, so getAll iterates in registration order, starting with FIREBALL and BIG_FIREBALL from
     * init. The map is never cleared, so its contents last as long as the class stays loaded.
     */
    private static final Map<String, ISpellDefinition> SPELLS = new LinkedHashMap<>();

    /**
     * Feeds each built-in definition through register, so the duplicate rule applies here as well:
     * a definition whose id is already in the table is skipped. Calling init a second time adds
     * nothing, because every id is already present and each register call returns early. The call
     * order here fixes both the iteration order of getAll and which definition wins if two report
     * the same id.
     */
    public static void init() {
        // The Fireball and Invisibility definitions expose named constants (FIREBALL,
        // BIG_FIREBALL, SHADOW_VEIL, SHADOW_CLOAK), and these four go in first. Any later
        // definition that reports one of their ids is therefore ignored.
        register(FireballSpellDefinition.FIREBALL);
        register(FireballSpellDefinition.BIG_FIREBALL);
        register(InvisibilitySpellDefinition.SHADOW_VEIL);
        register(InvisibilitySpellDefinition.SHADOW_CLOAK);
        register(HolyHammerSpellDefinition.INSTANCE);
        register(TorrentSpellDefinition.INSTANCE);
        register(AquaticOrbSpellDefinition.INSTANCE);
        register(WaterBubbleSpellDefinition.INSTANCE);
        register(TsunamiSpellDefinition.INSTANCE);
        register(DelugeSpellDefinition.INSTANCE);
        register(AdventurerWhipSpellDefinition.INSTANCE);
        register(RunicTrapSpellDefinition.INSTANCE);
        register(WhipBlockThrowSpellDefinition.INSTANCE);
        register(ArcaneBlastSpellDefinition.INSTANCE);
        register(ArcaneCoprinSpellDefinition.INSTANCE);
        register(ArcaneMissilesSpellDefinition.INSTANCE);
        register(ArcaneOrbSpellDefinition.INSTANCE);
        register(ArcaneTransferSpellDefinition.INSTANCE);
        register(ArrowRainSpellDefinition.INSTANCE);
        register(ArrowVolleySpellDefinition.INSTANCE);
        register(AssassinationSpellDefinition.INSTANCE);
        register(CelestialAvatarSpellDefinition.INSTANCE);
        register(ChainLightningSpellDefinition.INSTANCE);
        register(ConsecrationSpellDefinition.INSTANCE);
        register(CounterStrikeSpellDefinition.INSTANCE);
        register(DaggerFanSpellDefinition.INSTANCE);
        register(DaggerTorrentSpellDefinition.INSTANCE);
        register(DeathSkullsSpellDefinition.INSTANCE);
        register(DisengageShotSpellDefinition.INSTANCE);
        register(DisguiseSpellDefinition.INSTANCE);
        register(DoubleArrowSpellDefinition.INSTANCE);
        register(EarthRiftSpellDefinition.INSTANCE);
        register(EarthSpikeSpellDefinition.INSTANCE);
        register(ElementalConvergenceSpellDefinition.INSTANCE);
        // FireballSpellDefinition.INSTANCE is registered after FIREBALL and BIG_FIREBALL. If its
        // getId() matches either of theirs, register returns early and the map keeps the earlier
        // object.
        register(FireballSpellDefinition.INSTANCE);
        register(FrostBoltSpellDefinition.INSTANCE);
        register(FrostPathSpellDefinition.INSTANCE);
        register(GustSpellDefinition.INSTANCE);
        register(JudgmentHammerSpellDefinition.INSTANCE);
        register(KnightCrossSpellDefinition.INSTANCE);
        register(KnightDrawSlashSpellDefinition.INSTANCE);
        register(KnightFlailSpellDefinition.INSTANCE);
        register(KnightLanceChargeSpellDefinition.INSTANCE);
        register(KnightLanceSpellDefinition.INSTANCE);
        register(KnightSentenceSpellDefinition.INSTANCE);
        register(LacerationSpellDefinition.INSTANCE);
        register(LightAngelSpellDefinition.INSTANCE);
        register(LightningSpellDefinition.INSTANCE);
        register(LowBlowSpellDefinition.INSTANCE);
        register(MachitexchTurretSpellDefinition.INSTANCE);
        register(MichaelSpearSpellDefinition.INSTANCE);
        register(MornespritSpellDefinition.INSTANCE);
        register(MusicalTunnelSpellDefinition.INSTANCE);
        register(PickpocketSpellDefinition.INSTANCE);
        register(PiercingArrowSpellDefinition.INSTANCE);
        register(PoisoningSpellDefinition.INSTANCE);
        register(RampartBalladSpellDefinition.INSTANCE);
        register(RicochetDaggerSpellDefinition.INSTANCE);
        register(RollingSnowballSpellDefinition.INSTANCE);
        register(RuneStoneSpellDefinition.INSTANCE);
        register(SacredLightSpellDefinition.INSTANCE);
        register(ShadowDanceSpellDefinition.INSTANCE);
        register(ShadowEchoSpellDefinition.INSTANCE);
        register(ShadowRushSpellDefinition.INSTANCE);
        register(SingularitySpellDefinition.INSTANCE);
        register(SnowPowderSpellDefinition.INSTANCE);
        register(SnowStormSpellDefinition.INSTANCE);
        register(SnowballConductorSpellDefinition.INSTANCE);
        register(SoulClawSpellDefinition.INSTANCE);
        register(SoulRipSpellDefinition.INSTANCE);
        register(StaccatoSpellDefinition.INSTANCE);
        register(SteelWebSpellDefinition.INSTANCE);
        register(SymphonicWaveSpellDefinition.INSTANCE);
        register(TauntSpellDefinition.INSTANCE);
        register(ThreadBladeSpellDefinition.INSTANCE);
        register(ThreadGlideSpellDefinition.INSTANCE);
        register(TimeStasisSpellDefinition.INSTANCE);
        register(WanderingNoteSpellDefinition.INSTANCE);
        register(WarriorExecuteSpellDefinition.INSTANCE);
        register(WarriorLeapSpellDefinition.INSTANCE);
        register(WarriorShockwaveSpellDefinition.INSTANCE);
        register(WarriorUnleashedSpellDefinition.INSTANCE);
        register(WarriorWhirlwindSpellDefinition.INSTANCE);
        register(WaterGeyserSpellDefinition.INSTANCE);
        register(WaterShieldSpellDefinition.INSTANCE);
        register(WaterSpoutSpellDefinition.INSTANCE);
        register(WhipFlurrySpellDefinition.INSTANCE);
        register(WhirlwindWhipSpellDefinition.INSTANCE);
        register(WindSpiralSpellDefinition.INSTANCE);
    }

    /**
     * Adds a definition under its own id unless that id is already taken. The first registration
     * of an id is kept. A later call with the same id is dropped with no error and no return
     * value, whether it passes the same object or a different one, so a caller can only tell
     * whether its definition took effect by calling get. A null spell throws NullPointerException
     * at getId() before the map is touched.
     */
    public static void register(ISpellDefinition spell) {
        // Checking containsKey before putting is what stops a later definition from overwriting an
        // earlier one. A bare put would replace the stored value while keeping the key's original
        // position in iteration order.
        if (SPELLS.containsKey(spell.getId())) {
            return;
        }
        // The key is the value getId() returns at this moment, and the entry stays under that key
        // for the life of the map.
        SPELLS.put(spell.getId(), spell);
    }

    /**
     * Plain map lookup by id. It returns the registered definition, or null when the id was never
     * registered, which includes every id before init has run. Callers that cannot handle null can
     * check isKnown first.
     */
    public static ISpellDefinition get(String id) {
        return SPELLS.get(id);
    }

    /**
     * Wraps the map's live values view, so callers can iterate, but any add or remove throws
     * UnsupportedOperationException. It is a view, not a copy: definitions registered after this
     * call appear in a collection that was already handed out, and iteration follows registration
     * order.
     */
    public static Collection<ISpellDefinition> getAll() {
        return Collections.unmodifiableCollection(SPELLS.values());
    }

    /**
     * Uses the same key test as register. When it returns true, get(id) returns a non-null
     * definition, because register never stores null: a null spell fails at getId() first.
     */
    public static boolean isKnown(String id) {
        return SPELLS.containsKey(id);
    }
}
