/*
 * Extends GeckoLib's auto-glowing layer so the Stiltmother's emissive glow stops partway through
 * its death animation. A living Stiltmother keeps the normal glow.
 */
package dev.talvilor.stiltmother.client;

import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import dev.talvilor.stiltmother.StiltmotherEntity;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.jspecify.annotations.Nullable;

/**
 * Renders the Stiltmother's glow via GeckoLib's emissive layer, but turns the glow off
 * once the death time reaches {@link #EYES_OUT_TICK}.
 */
public class StiltmotherGlowLayer extends AutoGlowingGeoLayer<StiltmotherEntity, Void, LivingEntityRenderState> {

	// death tick from which the glow is no longer rendered
	private static final int EYES_OUT_TICK = 40;

	public StiltmotherGlowLayer(GeoRenderer<StiltmotherEntity, Void, LivingEntityRenderState> renderer) {
		super(renderer);
	}

	@Override
	protected @Nullable RenderType getRenderType(LivingEntityRenderState renderState) {
		// deathTime stays 0 while alive, so at 20 ticks per second the glow goes out two seconds
		// into death. Returning null gives the layer no render type to draw with.
		if (renderState.deathTime >= EYES_OUT_TICK) {
			return null;
		}
		return super.getRenderType(renderState);
	}
}
