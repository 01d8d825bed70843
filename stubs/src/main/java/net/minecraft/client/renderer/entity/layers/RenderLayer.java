/*
 * Stand-in for Minecraft's entity render layer (net.minecraft.client.renderer.entity.layers.RenderLayer), reduced to what the mod calls.
 */
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public abstract class RenderLayer<S extends EntityRenderState, M extends EntityModel<? super S>> {
}
