/*
 * Stand-in for Minecraft's draw-submission collector (net.minecraft.client.renderer.SubmitNodeCollector), reduced to what the mod calls.
 */
package net.minecraft.client.renderer;

public interface SubmitNodeCollector {
}
