/*
 * Stand-in for Minecraft's entity render state (net.minecraft.client.renderer.entity.state.EntityRenderState), reduced to what the mod calls.
 */
package net.minecraft.client.renderer.entity.state;

import com.geckolib.renderer.base.GeoRenderState;

public class EntityRenderState implements GeoRenderState {
}
