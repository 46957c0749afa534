// Stand-in for Forge: net.minecraftforge.network.simple.SimpleChannel, only the members this mod calls.
package net.minecraftforge.network.simple;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import host.Log;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

/**
 * Loopback between the in-process server and its single client: each message is written to a buffer (its index
 * byte, then the encoder's payload), read back by the decoder found from that index, and handed to the handler.
 * A packet sent while another is being handled is delivered after it, in order; one sent during a client input
 * (see {@link #deliverAfter}) once that input returns.
 */
public class SimpleChannel {
    private static final List<SimpleChannel> CHANNELS = new ArrayList<>();
    private static int holding;

    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byClass = new HashMap<>();
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();
    private final ArrayDeque<Runnable> pending = new ArrayDeque<>();
    private boolean delivering;

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
        CHANNELS.add(this);
    }

    /** Host: runs a client input (a click on a screen...); what it sends reaches the other side after it returns, not inside it. */
    public static void deliverAfter(Runnable input) {
        holding++;
        try {
            input.run();
        } finally {
            holding--;
        }
        if (holding == 0) {
            for (SimpleChannel channel : CHANNELS) channel.deliver();
        }
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        if (index < 0 || index > 255 || byIndex.containsKey(index) || byClass.containsKey(messageType)) {
            throw new IllegalArgumentException("Bad or duplicate message index " + index + " for " + messageType.getName() + " on " + name);
        }
        Message<M> m = new Message<>(index, messageType, encoder, decoder, messageConsumer);
        byIndex.put(index, m);
        byClass.put(messageType, m);
    }

    /** Host: how many message types are registered. */
    public int size() {
        return byIndex.size();
    }

    /** Client to server, from the connected player. */
    public <M> void sendToServer(M message) {
        ServerPlayer sender = NetworkHooks.connectedPlayer;
        if (sender == null) {
            Log.line("packet", "client -> server " + message.getClass().getSimpleName() + " dropped: not connected");
            return;
        }
        transmit(message, NetworkDirection.PLAY_TO_SERVER, sender);
    }

    /** Server to the client, when the target reaches the connected player. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        ServerPlayer client = NetworkHooks.connectedPlayer;
        if (client != null && target.reaches(client)) transmit(message, NetworkDirection.PLAY_TO_CLIENT, null);
    }

    /** To the peer of a connection: the server when the direction says so, else the client if it is the connected player's. */
    public <M> void sendTo(M message, Connection connection, NetworkDirection direction) {
        if (direction == NetworkDirection.PLAY_TO_SERVER) {
            sendToServer(message);
            return;
        }
        ServerPlayer client = NetworkHooks.connectedPlayer;
        if (client != null && client.f_8906_ != null && client.f_8906_.f_9742_ == connection) {
            transmit(message, NetworkDirection.PLAY_TO_CLIENT, null);
        }
    }

    @SuppressWarnings("unchecked")
    private <M> void transmit(M message, NetworkDirection direction, ServerPlayer sender) {
        Message<M> m = (Message<M>) byClass.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        FriendlyByteBuf out = new FriendlyByteBuf();
        out.writeByte(m.index());
        m.encoder().accept(message, out);
        byte[] bytes = out.toByteArray();
        Log.line("packet", (direction == NetworkDirection.PLAY_TO_SERVER ? "client -> server " : "server -> client ")
                + message.getClass().getSimpleName() + " (" + bytes.length + " bytes)");
        pending.add(() -> receive(new FriendlyByteBuf(bytes), direction, sender));
        if (holding == 0) deliver();
    }

    private void deliver() {
        if (delivering) return;
        delivering = true;
        try {
            while (!pending.isEmpty()) pending.poll().run();
        } finally {
            delivering = false;
            pending.clear();
        }
    }

    @SuppressWarnings("unchecked")
    private void receive(FriendlyByteBuf buf, NetworkDirection direction, ServerPlayer sender) {
        int index = buf.readByte() & 0xFF;
        Message<Object> m = (Message<Object>) byIndex.get(index);
        if (m == null) throw new IllegalStateException("Unknown message index " + index + " on " + name);
        Object decoded = m.decoder().apply(buf);
        NetworkEvent.Context ctx = new NetworkEvent.Context(direction, sender);
        m.handler().accept(decoded, () -> ctx);
    }
}
