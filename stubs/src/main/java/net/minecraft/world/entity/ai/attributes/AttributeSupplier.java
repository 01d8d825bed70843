/*
 * Stand-in for Minecraft's attribute defaults (net.minecraft.world.entity.ai.attributes.AttributeSupplier), reduced to what the mod calls.
 */
package net.minecraft.world.entity.ai.attributes;

public class AttributeSupplier {
    public static class Builder {
    }
}
