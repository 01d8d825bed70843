/*
 * GeckoLib renderer for the separate tentacle entities. It uses the default model resources under
 * kraken_tentacle, casts no shadow and only changes the culling box.
 */
package dev.talvilor.kraken.client;

import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;

import dev.talvilor.TalviLor;
import dev.talvilor.kraken.KrakenTentacle;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.phys.AABB;

/**
 * Renders the kraken's separate tentacles.
 */
public class TentacleRenderer extends GeoEntityRenderer<KrakenTentacle, EntityRenderState> {

    public TentacleRenderer(EntityRendererProvider.Context context) {
        super(context, new DefaultedEntityGeoModel<>(TalviLor.id("kraken_tentacle")));
        this.shadowRadius = 0f;
    }

    /**
     * Widened and raised so the whole tentacle stays inside the culling box.
     */
    @Override
    protected AABB getBoundingBoxForCulling(KrakenTentacle entity, float partialTicks) {
        // Inflating by 6 and then moving up 3 leaves the box 9 blocks above the entity's top and 3
        // below its bottom.
        return entity.getBoundingBox().inflate(6, 6.0, 6).move(0, 3.0, 0);
    }
}
