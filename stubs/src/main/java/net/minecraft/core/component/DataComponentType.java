/*
 * Stand-in for Minecraft's item component type (net.minecraft.core.component.DataComponentType):
 * the key under which an item stack keeps one kind of value, named by its id.
 */
package net.minecraft.core.component;

import net.minecraft.resources.Identifier;

public final class DataComponentType<T> {

    private final Identifier id;

    public DataComponentType(Identifier id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
