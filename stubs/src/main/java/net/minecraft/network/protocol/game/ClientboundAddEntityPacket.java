// Stand-in for Minecraft: net.minecraft.network.protocol.game.ClientboundAddEntityPacket, only the members this mod calls.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/** The spawn packet of an entity: what the client builds its copy from (data: e.g. a projectile's owner id). */
public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    public final int id, data;
    public final UUID uuid;
    public final EntityType<?> type;
    public final double x, y, z;
    public final float xRot, yRot;
    public final Vec3 motion;

    public ClientboundAddEntityPacket(Entity entity) { this(entity, 0); }

    public ClientboundAddEntityPacket(Entity entity, int data) {
        this.id = entity.m_19879_();
        this.uuid = entity.m_20148_();
        this.type = entity.m_6095_();
        this.x = entity.m_20185_();
        this.y = entity.m_20186_();
        this.z = entity.m_20189_();
        this.xRot = entity.m_146909_();
        this.yRot = entity.m_146908_();
        this.motion = entity.m_20184_();
        this.data = data;
    }
}
