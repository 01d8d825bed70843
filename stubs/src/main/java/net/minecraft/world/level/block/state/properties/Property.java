/*
 * Stand-in for Minecraft's block-state property (net.minecraft.world.level.block.state.properties.Property):
 * a named value a block state carries, read from its written form.
 */
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T extends Comparable<T>> {

    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Reads a value from its written form; null when the text is no value of this property. */
    public abstract T getValue(String text);

    @Override
    public String toString() {
        return name;
    }
}
