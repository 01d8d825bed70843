/*
 * A generic GeckoLib renderer for the Frost Lord's small ice entities. It loads a default model by
 * the id it is given, adds a glow layer and casts no shadow.
 */
package dev.talvilor.frostlord.client;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import dev.talvilor.TalviLor;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public class IceRenderer<T extends Entity & GeoEntity> extends GeoEntityRenderer<T, EntityRenderState> {
    public IceRenderer(EntityRendererProvider.Context context, String model) {
        // The string is used as given for the model id, so the geo, texture and animation files
        // must exist under that name.
        super(context, new DefaultedEntityGeoModel<>(TalviLor.id(model)));
        withRenderLayer(AutoGlowingGeoLayer::new);
        this.shadowRadius = 0.0F;
    }

    @Override
    protected AABB getBoundingBoxForCulling(T entity, float partialTicks) {
        // A culling box padded by 1.5 sideways and 2.5 vertically keeps models that reach past the
        // hitbox from popping out at screen edges.
        return entity.getBoundingBox().inflate(1.5, 2.5, 1.5);
    }
}
