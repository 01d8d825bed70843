/*
 * Stand-in for Minecraft's entity type (net.minecraft.world.entity.EntityType): what an entity is
 * (its id, size, tracking range and fire immunity) and the factory that makes one. Built with
 * EntityType.Builder.of(factory, category)...build(key). The spawn category, update interval and
 * the save and summon flags are taken and not kept: the stand-in has no mob spawning, saving or
 * /summon, and its clients follow every tick.
 */
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {

    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;
    private final int clientTrackingRange;
    private final boolean fireImmune;
    private final ResourceKey<EntityType<?>> key;

    private EntityType(Builder<T> builder, ResourceKey<EntityType<?>> key) {
        this.factory = builder.factory;
        this.dimensions = builder.eyeHeight == null ? builder.dimensions : builder.dimensions.withEyeHeight(builder.eyeHeight);
        this.clientTrackingRange = builder.clientTrackingRange;
        this.fireImmune = builder.fireImmune;
        this.key = key;
    }

    /** Makes a new entity of this type in the level through the type's factory; the reason is not kept. */
    public T create(Level level, EntitySpawnReason reason) {
        return factory.create(this, level);
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    /** How far players see entities of this type, in chunks of 16 blocks. */
    public int clientTrackingRange() {
        return clientTrackingRange;
    }

    /** Whether entities of this type are unharmed by fire and lava. */
    public boolean fireImmune() {
        return fireImmune;
    }

    public Identifier getId() {
        return key.identifier();
    }

    /** The type's name, translated from "entity.namespace.path". */
    public Component getDescription() {
        return Component.translatable("entity." + key.identifier().getNamespace() + "." + key.identifier().getPath());
    }

    @Override
    public String toString() {
        return key.identifier().toString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {

        private final EntityFactory<T> factory;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private Float eyeHeight;
        private int clientTrackingRange = 5;
        private boolean fireImmune;

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.eyeHeight = eyeHeight;
            return this;
        }

        /** Tracking range in chunks: how far clients see entities of the type. */
        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        /** Ticks between position updates to clients. */
        public Builder<T> updateInterval(int interval) {
            return this;
        }

        public Builder<T> noSave() {
            return this;
        }

        public Builder<T> noSummon() {
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(this, key);
        }
    }
}
