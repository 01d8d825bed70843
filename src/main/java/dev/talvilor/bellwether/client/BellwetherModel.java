/*
 * Points GeckoLib at the bellwether's default model, texture and animation assets, and switches to
 * a cracked texture once the render state reports phase 2 or higher.
 */
package dev.talvilor.bellwether.client;

import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import dev.talvilor.TalviLor;
import dev.talvilor.bellwether.BellwetherEntity;

import net.minecraft.resources.Identifier;

/**
 * Serves the default texture, and the cracked variant from phase 2 on.
 */
public class BellwetherModel extends DefaultedEntityGeoModel<BellwetherEntity> {

    private static final Identifier CRACKED = TalviLor.id("textures/entity/bellwether_cracked.png");

    public BellwetherModel() {
        super(TalviLor.id("bellwether"));
    }

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        // PHASE is filled in by BellwetherRenderer.addRenderData; if it is absent, the default of
        // 1 keeps the normal texture.
        if (renderState.getOrDefaultGeckolibData(BellwetherRenderer.PHASE, 1) >= 2) return CRACKED;
        return super.getTextureResource(renderState);
    }
}
