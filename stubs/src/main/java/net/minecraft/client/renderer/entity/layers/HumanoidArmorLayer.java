/*
 * Stand-in for Minecraft's armour layer (net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer), reduced to what the mod calls.
 */
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

public class HumanoidArmorLayer<S extends HumanoidRenderState, M extends HumanoidModel<S>, A extends HumanoidModel<S>> extends RenderLayer<S, M> {
}
