/*
 * Stand-in for Minecraft's render type factories (net.minecraft.client.renderer.rendertype.RenderTypes),
 * reduced to what the mod calls.
 */
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final RenderType LINES = new RenderType("lines", null);

    private RenderTypes() {
    }

    /** An entity texture drawn with its alpha. */
    public static RenderType entityTranslucent(Identifier texture) {
        return new RenderType("entity_translucent", texture);
    }

    /** A texture drawn full bright, unaffected by light. */
    public static RenderType eyes(Identifier texture) {
        return new RenderType("eyes", texture);
    }

    public static RenderType lines() {
        return LINES;
    }
}
