/*
 * Stand-in for Minecraft's renderer factory (net.minecraft.client.renderer.entity.EntityRendererProvider), reduced to what the mod calls.
 */
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    class Context {
    }
}
