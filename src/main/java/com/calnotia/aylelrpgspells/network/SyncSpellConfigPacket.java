package com.calnotia.aylelrpgspells.network;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: the server's spell definitions JSON and spell system JSON,
 * which the client applies in place of its local configuration.
 */
public class SyncSpellConfigPacket {

    /** Upper bound on the length of each JSON string. */
    private static final int MAX_JSON_LENGTH = 1_048_576;

    private final String spellDefinitionsJson;
    private final String spellSystemJson;

    public SyncSpellConfigPacket(String spellDefinitionsJson, String spellSystemJson) {
        this.spellDefinitionsJson = spellDefinitionsJson;
        this.spellSystemJson = spellSystemJson;
    }

    /** Builds a sync packet from the server's current configs. */
    public static SyncSpellConfigPacket fromServerConfig() {
        return new SyncSpellConfigPacket(
                JsonConfigManager.getSpellDefinitionsJson(),
                JsonConfigManager.getSpellSystemJson());
    }

    public static void encode(SyncSpellConfigPacket packet, FriendlyByteBuf buf) {
        buf.m_130072_(packet.spellDefinitionsJson, MAX_JSON_LENGTH);
        buf.m_130072_(packet.spellSystemJson, MAX_JSON_LENGTH);
    }

    public static SyncSpellConfigPacket decode(FriendlyByteBuf buf) {
        return new SyncSpellConfigPacket(
                buf.m_130136_(MAX_JSON_LENGTH),
                buf.m_130136_(MAX_JSON_LENGTH));
    }

    public static void handle(SyncSpellConfigPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> JsonConfigManager.applyServerConfig(
                        packet.spellDefinitionsJson, packet.spellSystemJson)));
        ctx.get().setPacketHandled(true);
    }
}
