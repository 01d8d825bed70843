/*
 * Stand-in for Minecraft's entity model (net.minecraft.client.model.EntityModel), reduced to what the mod calls.
 */
package net.minecraft.client.model;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

public abstract class EntityModel<S extends EntityRenderState> extends Model<S> {
}
