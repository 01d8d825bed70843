/*
 * Stand-in for Minecraft's entity renderer (net.minecraft.client.renderer.entity.EntityRenderer), reduced to what the mod calls.
 */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
}
