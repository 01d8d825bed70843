/*
 * Stand-in for Minecraft's render type (net.minecraft.client.renderer.rendertype.RenderType), reduced to what the mod calls.
 */
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {
}
