/*
 * Stand-in for Minecraft's particle quad recorder (net.minecraft.client.renderer.state.level.QuadParticleRenderState), reduced to what the mod calls.
 */
package net.minecraft.client.renderer.state.level;

public class QuadParticleRenderState {
}
