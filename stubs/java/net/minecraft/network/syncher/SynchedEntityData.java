// Stand-in for Minecraft's SynchedEntityData: an entity's synced values. A change tells the entity, as a
// client would hear of it.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final Map<Integer, Object> values;
    private final Consumer<EntityDataAccessor<?>> onChange;

    private SynchedEntityData(Map<Integer, Object> values, Consumer<EntityDataAccessor<?>> onChange) {
        this.values = values;
        this.onChange = onChange;
    }

    /**
     * Ids come from one counter shared by every class, whereas Minecraft numbers them per entity
     * class, after its parent's ids.
     */
    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        return (T) values.get(accessor.id());
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        if (!Objects.equals(values.put(accessor.id(), value), value)) onChange.accept(accessor);
    }

    public static class Builder {
        private final Map<Integer, Object> values = new HashMap<>();
        private final Consumer<EntityDataAccessor<?>> onChange;

        public Builder(Consumer<EntityDataAccessor<?>> onChange) {
            this.onChange = onChange;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            values.put(accessor.id(), value);
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(values, onChange);
        }
    }
}
