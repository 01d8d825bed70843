/*
 * Stand-in for Minecraft's fluid type (net.minecraft.world.level.material.Fluid): a kind of
 * fluid, known by its id.
 */
package net.minecraft.world.level.material;

import net.minecraft.resources.Identifier;

public class Fluid {

    private final Identifier id;

    public Fluid(Identifier id) {
        this.id = id;
    }

    public Identifier id() {
        return id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
