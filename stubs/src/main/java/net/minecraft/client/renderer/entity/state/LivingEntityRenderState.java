/*
 * Stand-in for Minecraft's living entity render state (net.minecraft.client.renderer.entity.state.LivingEntityRenderState):
 * angles in degrees, the death timer and the hurt flash.
 */
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    /** Body yaw. */
    public float bodyRot;
    /** Head yaw relative to the body. */
    public float yRot;
    /** Head pitch. */
    public float xRot;
    /** Ticks since death plus the partial tick; 0 while alive. */
    public float deathTime;
    public float scale = 1.0F;
    public boolean hasRedOverlay;
}
