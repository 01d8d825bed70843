/*
 * Stand-in for Minecraft's fluid state (net.minecraft.world.level.material.FluidState): the fluid
 * held at a block, and whether it is a source. Fluids do not flow in the stand-in.
 */
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {

    public static final FluidState EMPTY = new FluidState(Fluids.EMPTY, false);

    private final Fluid type;
    private final boolean source;

    public FluidState(Fluid type, boolean source) {
        this.type = type;
        this.source = source;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean isSource() {
        return source;
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    /** Tag membership by the fluid's id. */
    public boolean is(TagKey<Fluid> tag) {
        return !isEmpty() && tag.contains(type.id());
    }

    @Override
    public String toString() {
        return isEmpty() ? "empty" : type + (source ? "[source]" : "[flowing]");
    }
}
