/*
 * Creates the mod's single network channel and gives every packet type its wire id. The channel
 * accepts a peer only when both sides report exactly the same protocol string. register binds each
 * packet class to its encode, decode and handle methods, with ids counted up from 0 in the order
 * the calls appear. Client and server must run register with the same order, because messages are
 * identified on the wire by these ids and not by class.
 */
package com.calnotia.aylelrpgspells.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class ModNetwork {

    /**
     * Compared with String.equals in both directions, so a remote side reporting any other value
     * is refused when connecting. A peer with different packet layouts or a different registration
     * order but the same string would still pass this check.
     */
    private static final String PROTOCOL_VERSION = "19";

    /**
     * The channel name pairs the mod namespace with main. The supplier gives the local version,
     * and the two equals predicates decide which remote versions the client and the server accept.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("aylelrpgspells", "main"),
        () -> PROTOCOL_VERSION,
        PROTOCOL_VERSION::equals,
        PROTOCOL_VERSION::equals
    );

    /**
     * Next id to hand out. Each registerMessage call takes the current value and then increments
     * it, so SyncEquippedSpellsPacket gets 0 and KnightSpellEffectPacket, the 26th, gets 25.
     */
    private static int packetId = 0;

    /**
     * Must run before any packet is sent. packetId is never reset, so a second call would continue
     * numbering from 26 rather than restart at 0.
     */
    public static void register() {
        CHANNEL.registerMessage(packetId++, SyncEquippedSpellsPacket.class,
            SyncEquippedSpellsPacket::encode,
            SyncEquippedSpellsPacket::decode,
            SyncEquippedSpellsPacket::handle);
        CHANNEL.registerMessage(packetId++, EquipSpellPacket.class,
            EquipSpellPacket::encode,
            EquipSpellPacket::decode,
            EquipSpellPacket::handle);
        CHANNEL.registerMessage(packetId++, SyncLearnedSpellsPacket.class,
            SyncLearnedSpellsPacket::encode,
            SyncLearnedSpellsPacket::decode,
            SyncLearnedSpellsPacket::handle);
        CHANNEL.registerMessage(packetId++, CastSpellPacket.class,
            CastSpellPacket::encode,
            CastSpellPacket::decode,
            CastSpellPacket::handle);
        CHANNEL.registerMessage(packetId++, SpellImpactPacket.class,
            SpellImpactPacket::encode,
            SpellImpactPacket::decode,
            SpellImpactPacket::handle);
        CHANNEL.registerMessage(packetId++, SpellCastEffectPacket.class,
            SpellCastEffectPacket::encode,
            SpellCastEffectPacket::decode,
            SpellCastEffectPacket::handle);
        CHANNEL.registerMessage(packetId++, SyncInvisibilityStatePacket.class,
            SyncInvisibilityStatePacket::encode,
            SyncInvisibilityStatePacket::decode,
            SyncInvisibilityStatePacket::handle);
        CHANNEL.registerMessage(packetId++, SyncSpellConfigPacket.class,
            SyncSpellConfigPacket::encode,
            SyncSpellConfigPacket::decode,
            SyncSpellConfigPacket::handle);
        CHANNEL.registerMessage(packetId++, SpellCastStatePacket.class,
            SpellCastStatePacket::encode,
            SpellCastStatePacket::decode,
            SpellCastStatePacket::handle);
        CHANNEL.registerMessage(packetId++, SpellMasterActionPacket.class,
            SpellMasterActionPacket::encode,
            SpellMasterActionPacket::decode,
            SpellMasterActionPacket::handle);
        CHANNEL.registerMessage(packetId++, SpellMasterStatePacket.class,
            SpellMasterStatePacket::encode,
            SpellMasterStatePacket::decode,
            SpellMasterStatePacket::handle);
        CHANNEL.registerMessage(packetId++, SyncSpellRankingPacket.class,
            SyncSpellRankingPacket::encode,
            SyncSpellRankingPacket::decode,
            SyncSpellRankingPacket::handle);
        CHANNEL.registerMessage(packetId++, DelugeRainStatePacket.class,
            DelugeRainStatePacket::encode,
            DelugeRainStatePacket::decode,
            DelugeRainStatePacket::handle);
        CHANNEL.registerMessage(packetId++, WanderingNoteShieldBubblePacket.class,
            WanderingNoteShieldBubblePacket::encode,
            WanderingNoteShieldBubblePacket::decode,
            WanderingNoteShieldBubblePacket::handle);
        CHANNEL.registerMessage(packetId++, WarriorRagePacket.class,
            WarriorRagePacket::encode,
            WarriorRagePacket::decode,
            WarriorRagePacket::handle);
        CHANNEL.registerMessage(packetId++, ArrowRainPacket.class,
            ArrowRainPacket::encode,
            ArrowRainPacket::decode,
            ArrowRainPacket::handle);
        CHANNEL.registerMessage(packetId++, ShockwaveGroundPacket.class,
            ShockwaveGroundPacket::encode,
            ShockwaveGroundPacket::decode,
            ShockwaveGroundPacket::handle);
        CHANNEL.registerMessage(packetId++, BardSpellEffectPacket.class,
            BardSpellEffectPacket::encode,
            BardSpellEffectPacket::decode,
            BardSpellEffectPacket::handle);
        // Takes id 18. Frost kinds travel inside the payload, so a new frost kind needs no new
        // registration here.
        CHANNEL.registerMessage(packetId++, FrostSpellEffectPacket.class,
            FrostSpellEffectPacket::encode,
            FrostSpellEffectPacket::decode,
            FrostSpellEffectPacket::handle);
        CHANNEL.registerMessage(packetId++, ElementalSpellEffectPacket.class,
            ElementalSpellEffectPacket::encode,
            ElementalSpellEffectPacket::decode,
            ElementalSpellEffectPacket::handle);
        CHANNEL.registerMessage(packetId++, PaladinSpellEffectPacket.class,
            PaladinSpellEffectPacket::encode,
            PaladinSpellEffectPacket::decode,
            PaladinSpellEffectPacket::handle);
        CHANNEL.registerMessage(packetId++, SyncSpellSlotCounterPacket.class,
            SyncSpellSlotCounterPacket::encode,
            SyncSpellSlotCounterPacket::decode,
            SyncSpellSlotCounterPacket::handle);
        CHANNEL.registerMessage(packetId++, DisguiseChoicePacket.class,
            DisguiseChoicePacket::encode,
            DisguiseChoicePacket::decode,
            DisguiseChoicePacket::handle);
        CHANNEL.registerMessage(packetId++, PoisonFoodChoicePacket.class,
            PoisonFoodChoicePacket::encode,
            PoisonFoodChoicePacket::decode,
            PoisonFoodChoicePacket::handle);
        CHANNEL.registerMessage(packetId++, ScreenBlackoutPacket.class,
            ScreenBlackoutPacket::encode,
            ScreenBlackoutPacket::decode,
            ScreenBlackoutPacket::handle);
        // Being last, its id 25 depends on all 25 calls above. Inserting or removing an earlier
        // registration shifts this id and every id after that point.
        CHANNEL.registerMessage(packetId++, KnightSpellEffectPacket.class,
            KnightSpellEffectPacket::encode,
            KnightSpellEffectPacket::decode,
            KnightSpellEffectPacket::handle);
    }

}
