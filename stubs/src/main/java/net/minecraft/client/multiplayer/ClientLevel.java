// Stand-in for Minecraft (client): net.minecraft.client.multiplayer.ClientLevel, only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The client's view of the world: its own copies of the server level's entities, built from their spawn packets and
 * following them each tick as the game's packets make them (the local player stands for its own server copy), and
 * the server's game time, as the host sets through {@link #shows}.
 */
public class ClientLevel extends Level {
    private Level shown;

    public ClientLevel() {
        super(true);
    }

    /** Host: the server level this client sees. */
    public void shows(Level serverLevel) {
        this.shown = serverLevel;
    }

    /** The game's client level adds no entity of its own: its entities are the server's copies. */
    @Override
    public boolean m_7967_(Entity entity) {
        return false;
    }

    /** Host: an entity joined the server level; the client builds its copy from the spawn packet. */
    public void track(Entity source) {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        if (local != null && source.m_19879_() == local.m_19879_()) return;
        ClientboundAddEntityPacket packet = (ClientboundAddEntityPacket) source.m_5654_();
        Entity copy = source instanceof Player p ? new RemotePlayer(this, p.m_36316_()) : packet.type.m_20615_(this);
        if (copy == null) return;
        copy.recreateFromPacket(packet);
        source.m_20088_().sendTo(copy.m_20088_(), true);
        super.m_7967_(copy);
    }

    /** Host, each tick: the copies take their server entity's place, facing, motion and changed data; gone ones go. */
    public void follow() {
        for (Entity copy : new ArrayList<>(entities)) {
            Entity source = copy.m_213877_() ? null : shown.m_6815_(copy.m_19879_());
            if (source == null) {
                copy.m_142687_(Entity.RemovalReason.DISCARDED);
                continue;
            }
            copy.m_6453_(source.m_20185_(), source.m_20186_(), source.m_20189_(), source.m_146908_(), source.m_146909_(), 3, false);
            copy.m_20256_(source.m_20184_());
            source.m_20088_().sendTo(copy.m_20088_(), false);
            if (copy instanceof LivingEntity living && source instanceof LivingEntity s) living.m_21153_(s.m_21223_());
        }
        entities.removeIf(Entity::m_213877_);
    }

    /** Host, each client tick: the local player moves by its motion (what the client sets on it), the copies tick, as the game's client level ticks them. */
    public void tickEntities() {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        if (local != null && local.m_9236_() == this) local.move(local.m_20184_());
        for (Entity e : new ArrayList<>(entities)) {
            if (e.m_213877_()) continue;
            e.f_19797_++;
            e.m_8119_();
        }
        entities.removeIf(Entity::m_213877_);
    }

    @Override
    public List<Entity> entityList() {
        List<Entity> out = super.entityList();
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        if (local != null && local.m_9236_() == this) out.add(0, local);
        return out;
    }

    @Override
    public long m_46467_() {
        return shown != null ? shown.m_46467_() : super.m_46467_();
    }
}
