// Stand-in for Minecraft: net.minecraft.network.syncher.SynchedEntityData, only the members this mod calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Objects;

import net.minecraft.world.entity.Entity;

/** Per-entity table of defined values; set() tells the entity through onSyncedDataUpdated. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();
    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();
    private final Map<Integer, EntityDataAccessor<?>> keys = new HashMap<>();
    private final Set<Integer> dirty = new HashSet<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    /** Ids continue after the highest id already given to the class or its superclasses. */
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int id = -1;
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            Integer last = LAST_ID.get(c);
            if (last != null) {
                id = last;
                break;
            }
        }
        id++;
        LAST_ID.put(owner, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (values.containsKey(key.m_135015_())) {
            throw new IllegalArgumentException("Duplicate id value for " + key.m_135015_() + " in " + entity.getClass().getSimpleName());
        }
        values.put(key.m_135015_(), value);
        keys.put(key.m_135015_(), key);
    }

    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.m_135015_())) {
            throw new IllegalArgumentException("Unknown data id " + key.m_135015_() + " for " + entity.getClass().getSimpleName());
        }
        return (T) values.get(key.m_135015_());
    }

    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        T old = m_135370_(key);
        if (!Objects.equals(old, value)) {
            values.put(key.m_135015_(), key.m_135016_().m_7020_(value));
            dirty.add(key.m_135015_());
            entity.m_7350_(key);
        }
    }

    /**
     * Host: what the game's data packet carries to the client copy (at spawn the values that differ from the copy's,
     * then those set since the last one); each is set on the copy and told to its entity.
     */
    public void sendTo(SynchedEntityData copy, boolean spawn) {
        for (Map.Entry<Integer, Object> e : values.entrySet()) {
            int id = e.getKey();
            if (spawn ? !Objects.equals(e.getValue(), copy.values.get(id)) : dirty.contains(id)) copy.assign(keys.get(id), e.getValue());
        }
        dirty.clear();
    }

    @SuppressWarnings("unchecked")
    private <T> void assign(EntityDataAccessor<T> key, Object value) {
        values.put(key.m_135015_(), key.m_135016_().m_7020_((T) value));
        entity.m_7350_(key);
    }
}
