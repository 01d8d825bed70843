/*
 * Points GeckoLib at the default stiltmother resources and picks the texture each frame from the
 * phase that StiltmotherRenderer stores in the render state.
 */
package dev.talvilor.stiltmother.client;

import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import dev.talvilor.TalviLor;
import dev.talvilor.stiltmother.StiltmotherEntity;

import net.minecraft.resources.Identifier;

/**
 * GeoModel for the Stiltmother; the texture swaps to the enraged variant from phase 2 on.
 */
public class StiltmotherModel extends DefaultedEntityGeoModel<StiltmotherEntity> {

	private static final Identifier ENRAGED = TalviLor.id("textures/entity/stiltmother_enraged.png");

	public StiltmotherModel() {
		super(TalviLor.id("stiltmother"));
	}

	@Override
	public Identifier getTextureResource(GeoRenderState renderState) {
		// The default of 1 means a state without phase data keeps the normal texture.
		int phase = renderState.getOrDefaultGeckolibData(StiltmotherRenderer.PHASE, 1);
		return phase >= 2 ? ENRAGED : super.getTextureResource(renderState);
	}
}
