// Stand-in for Forge: net.minecraftforge.eventbus.api.IEventBus, only the members this mod calls.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** A Class registers its static @SubscribeEvent methods, any other object its instance ones. */
    void register(Object target);

    /** The event type is taken from the lambda's parameter the first time another event type reaches it. */
    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer);

    /** Runs the listeners in priority order; returns true when the event ended up cancelled. */
    boolean post(Event event);
}
