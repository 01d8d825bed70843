/*
 * Stand-in for Minecraft's entity render state (net.minecraft.client.renderer.entity.state.EntityRenderState):
 * the values a renderer copies from an entity for one frame. It is also GeckoLib's GeoRenderState,
 * so renderers can attach extra data to it by DataTicket.
 */
package net.minecraft.client.renderer.entity.state;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.HashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class EntityRenderState implements GeoRenderState {
    /** Interpolated position. */
    public double x;
    public double y;
    public double z;
    /** Ticks lived plus the partial tick. */
    public float ageInTicks;
    public int lightCoords;
    public int outlineColor;
    /** Radius of the shadow drawn under the entity, in blocks; 0 for none. */
    public float shadowRadius;
    /** The name shown above the entity, or null for none, and where it sits relative to the entity. */
    public @Nullable Component nameTag;
    public Vec3 nameTagAttachment = Vec3.ZERO;

    private final Map<DataTicket<?>, @Nullable Object> geckolibData = new HashMap<>();

    @Override
    public <D> void addGeckolibData(DataTicket<D> ticket, @Nullable D data) {
        geckolibData.put(ticket, data);
    }

    @Override
    public <D> @Nullable D getOrDefaultGeckolibData(DataTicket<D> ticket, @Nullable D defaultValue) {
        return geckolibData.containsKey(ticket) ? ticket.objectType().cast(geckolibData.get(ticket)) : defaultValue;
    }
}
