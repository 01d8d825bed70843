/*
 * Turns the auto-glowing layer off near the end of the bellwether's death by returning no render
 * type, and otherwise uses the inherited glow render type.
 */
package dev.talvilor.bellwether.client;

import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import dev.talvilor.bellwether.BellwetherEntity;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.jspecify.annotations.Nullable;

/**
 * The emissive glow. Late in the death animation it blinks on every other tick, and from
 * death tick 72 on it is not drawn at all.
 */
public class BellwetherGlowLayer extends AutoGlowingGeoLayer<BellwetherEntity, Void, LivingEntityRenderState> {

    public BellwetherGlowLayer(GeoRenderer<BellwetherEntity, Void, LivingEntityRenderState> renderer) {
        super(renderer);
    }

    @Override
    protected @Nullable RenderType getRenderType(LivingEntityRenderState renderState) {
        // deathTime is a float, so the blink test truncates it: ticks 66, 68 and 70 skip the glow
        // while 67, 69 and 71 draw it, and from 72 on it never draws.
        float death = renderState.deathTime;
        if (death >= BellwetherEntity.GLOW_OUT_TICK) return null;
        if (death >= 66.0F && (int) death % 2 == 0) return null;
        return super.getRenderType(renderState);
    }
}
