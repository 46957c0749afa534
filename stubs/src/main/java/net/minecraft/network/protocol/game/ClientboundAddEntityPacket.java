// Stand-in for Minecraft: net.minecraft.network.protocol.game.ClientboundAddEntityPacket, only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** The spawn packet of an entity. */
public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final Entity entity;

    public ClientboundAddEntityPacket(Entity entity) { this.entity = entity; }
}
