// Stand-in for Forge: net.minecraftforge.registries.ForgeRegistry, only the members this mod calls.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry: ids to values and back, in registration order; one per registry key. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private static final List<ForgeRegistry<?>> ALL = new CopyOnWriteArrayList<>();
    private static final Map<ResourceKey<?>, ForgeRegistry<?>> BY_KEY = new ConcurrentHashMap<>();

    private final ResourceKey<? extends Registry<V>> registryKey;
    private final Map<ResourceLocation, V> byId = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();

    private ForgeRegistry(ResourceKey<? extends Registry<V>> key) {
        this.registryKey = key;
        ALL.add(this);
    }

    /** The registry for a registry key (a ForgeRegistries.Keys or vanilla Registries constant), made on first use. */
    @SuppressWarnings("unchecked")
    public static <V> ForgeRegistry<V> forKey(ResourceKey<? extends Registry<V>> registryKey) {
        return (ForgeRegistry<V>) BY_KEY.computeIfAbsent(registryKey, k -> new ForgeRegistry<>(registryKey));
    }

    /** Every registry in the order the host fires their RegisterEvents: blocks, items, then the others as created. */
    public static List<ForgeRegistry<?>> all() {
        List<ForgeRegistry<?>> out = new ArrayList<>();
        out.add((ForgeRegistry<?>) ForgeRegistries.BLOCKS);
        out.add((ForgeRegistry<?>) ForgeRegistries.ITEMS);
        for (ForgeRegistry<?> r : ALL) if (!out.contains(r)) out.add(r);
        return out;
    }

    @Override
    public synchronized void register(ResourceLocation key, V value) {
        V old = byId.get(key);
        if (old != null && old != value) throw new IllegalStateException("Duplicate registration of " + key + " in registry " + registryKey.m_135782_());
        byId.put(key, value);
        byValue.put(value, key);
    }

    @Override
    public synchronized ResourceLocation getKey(V value) {
        return byValue.get(value);
    }

    @Override
    public synchronized V getValue(ResourceLocation key) {
        return byId.get(key);
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation key) {
        return byId.containsKey(key);
    }

    @Override
    public synchronized Set<ResourceLocation> getKeys() {
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byId.keySet()));
    }

    @Override
    public String toString() {
        return "ForgeRegistry[" + registryKey.m_135782_() + ", " + byId.size() + " entries]";
    }
}
