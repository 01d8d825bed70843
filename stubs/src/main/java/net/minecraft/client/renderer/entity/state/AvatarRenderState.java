/*
 * Stand-in for Minecraft's player-shaped render state (net.minecraft.client.renderer.entity.state.AvatarRenderState):
 * the skin, which skin layers show, and the cape's swing.
 */
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

public class AvatarRenderState extends HumanoidRenderState {
    public int id;
    public PlayerSkin skin = DefaultPlayerSkin.getDefaultSkin();
    public boolean showHat = true;
    public boolean showJacket = true;
    public boolean showLeftPants = true;
    public boolean showRightPants = true;
    public boolean showLeftSleeve = true;
    public boolean showRightSleeve = true;
    public boolean showCape = true;
    public float capeFlap;
    public float capeLean;
    public float capeLean2;
}
