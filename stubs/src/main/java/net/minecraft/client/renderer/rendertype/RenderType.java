/*
 * Stand-in for Minecraft's render type (net.minecraft.client.renderer.rendertype.RenderType): how
 * something is drawn, by name, and the texture it is drawn with (null where none).
 */
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public record RenderType(String name, @Nullable Identifier texture) {
}
