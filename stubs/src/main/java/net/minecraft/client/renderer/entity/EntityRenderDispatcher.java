/*
 * Stand-in for Minecraft's entity render dispatcher (net.minecraft.client.renderer.entity.EntityRenderDispatcher):
 * the renderer made for each entity type, the client options and the frame's camera (null when
 * there is none).
 */
package net.minecraft.client.renderer.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Options;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.jspecify.annotations.Nullable;

public class EntityRenderDispatcher {
    public final Options options;
    public @Nullable Camera camera;
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new LinkedHashMap<>();

    public EntityRenderDispatcher(Options options) {
        this.options = options;
    }

    public void register(EntityType<?> type, EntityRenderer<?, ?> renderer) {
        renderers.put(type, renderer);
    }

    public Map<EntityType<?>, EntityRenderer<?, ?>> renderers() {
        return Collections.unmodifiableMap(renderers);
    }

    /** The renderer of the entity's type, or null where the stand-in has none (vanilla types). */
    @SuppressWarnings("unchecked")
    public <T extends Entity> @Nullable EntityRenderer<T, ?> getRenderer(T entity) {
        return (EntityRenderer<T, ?>) renderers.get(entity.getType());
    }
}
