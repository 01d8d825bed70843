/*
 * Stand-in for Minecraft's game rule (net.minecraft.world.level.gamerules.GameRule): a named
 * setting of a world, with its default value.
 */
package net.minecraft.world.level.gamerules;

public final class GameRule<T> {

    private final String id;
    private final T defaultValue;

    public GameRule(String id, T defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
    }

    public T defaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return id;
    }
}
