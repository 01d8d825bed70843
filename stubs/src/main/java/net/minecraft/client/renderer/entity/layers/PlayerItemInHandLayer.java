/*
 * Stand-in for Minecraft's held-item layer (net.minecraft.client.renderer.entity.layers.PlayerItemInHandLayer), reduced to what the mod calls.
 */
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerItemInHandLayer<S extends AvatarRenderState, M extends HumanoidModel<S>> extends RenderLayer<S, M> {
}
