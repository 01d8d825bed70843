/*
 * Stand-in for Minecraft's entity render dispatcher (net.minecraft.client.renderer.entity.EntityRenderDispatcher),
 * reduced to what renderers read from it: the client options and the frame's camera (null when
 * there is none).
 */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Camera;
import net.minecraft.client.Options;

import org.jspecify.annotations.Nullable;

public class EntityRenderDispatcher {
    public final Options options;
    public @Nullable Camera camera;

    public EntityRenderDispatcher(Options options) {
        this.options = options;
    }
}
