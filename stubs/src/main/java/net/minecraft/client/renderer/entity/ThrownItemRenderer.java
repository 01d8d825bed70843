/*
 * Stand-in for Minecraft's thrown-item renderer (net.minecraft.client.renderer.entity.ThrownItemRenderer), reduced to what the mod calls.
 */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public class ThrownItemRenderer<T extends Entity> extends EntityRenderer<T, EntityRenderState> {
}
