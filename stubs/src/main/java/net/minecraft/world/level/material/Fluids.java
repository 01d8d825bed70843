/*
 * Stand-in for Minecraft's fluids (net.minecraft.world.level.material.Fluids): the vanilla fluid
 * types the stand-in's blocks hold.
 */
package net.minecraft.world.level.material;

import net.minecraft.resources.Identifier;

public final class Fluids {

    public static final Fluid EMPTY = new Fluid(Identifier.withDefaultNamespace("empty"));
    public static final Fluid WATER = new Fluid(Identifier.withDefaultNamespace("water"));
    public static final Fluid LAVA = new Fluid(Identifier.withDefaultNamespace("lava"));

    private Fluids() {
    }
}
