/*
 * Stand-in for Minecraft's block-state property (net.minecraft.world.level.block.state.properties.Property):
 * a named value a block state carries, with the values it may take.
 */
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {

    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract List<T> getPossibleValues();

    /** Reads a value from its written form; null when the text is no value of this property. */
    public abstract T getValue(String text);

    @Override
    public String toString() {
        return name;
    }
}
