// Stand-in for Minecraft's EntityType: how to make an entity of a kind, and its size.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * Unlike Minecraft's, ITEM and ARMOR_STAND create null here, as their factory is null.
 */
public class EntityType<T extends Entity> {
    public static final EntityType<Entity> PLAYER = vanilla("player", 0.6F, 1.8F);
    public static final EntityType<Entity> ITEM = vanilla("item", 0.25F, 0.25F);
    public static final EntityType<Entity> ARMOR_STAND = vanilla("armor_stand", 0.5F, 1.975F);
    public static final EntityType<Zombie> ZOMBIE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            Identifier.withDefaultNamespace("zombie"), new EntityType<>(Zombie::new, EntityDimensions.scalable(0.6F, 1.95F), true));

    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;
    private final boolean save;

    private EntityType(EntityFactory<T> factory, EntityDimensions dimensions, boolean save) {
        this.factory = factory;
        this.dimensions = dimensions;
        this.save = save;
    }

    private static EntityType<Entity> vanilla(String path, float width, float height) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(path),
                new EntityType<>(null, EntityDimensions.scalable(width, height), true));
    }

    public T create(Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.create(this, level);
    }

    public EntityDimensions getDimensions() { return dimensions; }

    public boolean canSerialize() { return save; }

    /**
     * Plain text from the registry path, not a translatable name; unregistered types read
     * "Entity".
     */
    public Component getDescription() {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return Component.literal(id == null ? "Entity" : Block.words(id.getPath()));
    }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean save = true;

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        /**
         * The category is ignored; Minecraft keeps it for spawning.
         */
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> clientTrackingRange(int chunks) { return this; }

        public Builder<T> noSave() {
            this.save = false;
            return this;
        }

        /**
         * Ignores the key, which Minecraft uses for the type's description id.
         */
        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(factory, dimensions, save);
        }
    }
}
