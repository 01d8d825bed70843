/*
 * Stand-in for Minecraft's entity type (net.minecraft.world.entity.EntityType), reduced to what the mod calls.
 */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
    }
}
