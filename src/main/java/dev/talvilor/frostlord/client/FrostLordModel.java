/*
 * Supplies the Frost Lord's GeckoLib model and picks its texture by the phase the renderer stored
 * in the render state.
 */
package dev.talvilor.frostlord.client;

import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import dev.talvilor.TalviLor;
import dev.talvilor.frostlord.FrostLordEntity;

import net.minecraft.resources.Identifier;

public class FrostLordModel extends DefaultedEntityGeoModel<FrostLordEntity> {
    private static final Identifier AWAKENED = TalviLor.id("textures/entity/frost_lord_awakened.png");

    public FrostLordModel() {
        super(TalviLor.id("frost_lord"));
    }

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        // If the renderer stored no phase, 1 is used, which keeps the default texture.
        int phase = renderState.getOrDefaultGeckolibData(FrostLordRenderer.PHASE, 1);
        // From phase 2 on, the awakened texture replaces the default one.
        return phase >= 2 ? AWAKENED : super.getTextureResource(renderState);
    }
}
