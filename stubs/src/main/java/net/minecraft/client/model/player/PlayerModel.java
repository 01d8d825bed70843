/*
 * Stand-in for Minecraft's player model (net.minecraft.client.model.player.PlayerModel), reduced to what the mod calls.
 */
package net.minecraft.client.model.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerModel extends HumanoidModel<AvatarRenderState> {
}
