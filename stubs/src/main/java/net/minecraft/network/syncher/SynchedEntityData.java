// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.world.entity.Entity;

/** Values by accessor id, with dirty flags that the server's entity tracking copies to the client. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> COUNTS = new HashMap<>();
    private final Entity entity;
    private final Object[] values;
    private final EntityDataAccessor<?>[] accessors;
    private final boolean[] dirty;

    public record DataValue(EntityDataAccessor<?> accessor, Object value) {}

    private SynchedEntityData(Entity entity, Map<Integer, Object> defined, Map<Integer, EntityDataAccessor<?>> accessors) {
        this.entity = entity;
        int size = defined.keySet().stream().mapToInt(i -> i + 1).max().orElse(0);
        values = new Object[size];
        this.accessors = new EntityDataAccessor<?>[size];
        dirty = new boolean[size];
        defined.forEach((id, value) -> values[id] = value);
        accessors.forEach((id, accessor) -> this.accessors[id] = accessor);
    }

    /** Ids follow on from those of the superclasses. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int id = 0;
        for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) id += COUNTS.getOrDefault(c, 0);
        // No upper limit on ids here; the game rejects ids above 254.
        id += COUNTS.merge(owner, 1, Integer::sum) - 1;
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) { return (T) values[accessor.id()]; }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        if (Objects.equals(values[accessor.id()], value)) return;
        values[accessor.id()] = value;
        dirty[accessor.id()] = true;
        entity.onSyncedDataUpdated(accessor);
    }

    /** Changed values since the last call, and clears the flags. */
    public List<DataValue> packDirty() {
        // Nothing dirty gives an empty list here, where the game's packDirty gives null.
        List<DataValue> changed = new ArrayList<>();
        for (int i = 0; i < values.length; i++) if (dirty[i]) { dirty[i] = false; changed.add(new DataValue(accessors[i], values[i])); }
        return changed;
    }

    public List<DataValue> getAll() {
        List<DataValue> all = new ArrayList<>();
        for (int i = 0; i < values.length; i++) if (accessors[i] != null) all.add(new DataValue(accessors[i], values[i]));
        return all;
    }

    /** Takes values from the other side; each change reaches onSyncedDataUpdated. */
    @SuppressWarnings("unchecked")
    public void assignValues(List<DataValue> incoming) {
        // Going through set, equal values give no callback and changed ones are flagged dirty
        // again, whereas the game assigns each value without marking it and notifies the entity
        // for every one.
        for (DataValue v : incoming) set((EntityDataAccessor<Object>) v.accessor(), v.value());
    }

    public static class Builder {
        private final Entity entity;
        private final Map<Integer, Object> defined = new HashMap<>();
        private final Map<Integer, EntityDataAccessor<?>> accessors = new HashMap<>();
        public Builder(Entity entity) { this.entity = entity; }
        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (defined.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate id value for " + accessor.id());
            defined.put(accessor.id(), value);
            accessors.put(accessor.id(), accessor);
            return this;
        }
        public SynchedEntityData build() { return new SynchedEntityData(entity, defined, accessors); }
    }
}
