/*
 * Stand-in for Minecraft's renderer that draws nothing (net.minecraft.client.renderer.entity.NoopRenderer), reduced to what the mod calls.
 */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public class NoopRenderer<T extends Entity> extends EntityRenderer<T, EntityRenderState> {
}
