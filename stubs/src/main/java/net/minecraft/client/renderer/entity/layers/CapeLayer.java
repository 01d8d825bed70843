/*
 * Stand-in for Minecraft's cape layer (net.minecraft.client.renderer.entity.layers.CapeLayer), reduced to what the mod calls.
 */
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class CapeLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
}
