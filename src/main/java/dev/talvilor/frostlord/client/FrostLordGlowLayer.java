/*
 * Decides each frame whether the glow layer draws for the Frost Lord, using the death timer from
 * the render state. Before 70 ticks the glow is normal. From 70 to 80 it is hidden on even ticks.
 * From 80 on it is gone.
 */
package dev.talvilor.frostlord.client;

import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import dev.talvilor.frostlord.FrostLordEntity;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.jspecify.annotations.Nullable;

public class FrostLordGlowLayer extends AutoGlowingGeoLayer<FrostLordEntity, Void, LivingEntityRenderState> {

    public FrostLordGlowLayer(GeoRenderer<FrostLordEntity, Void, LivingEntityRenderState> renderer) {
        super(renderer);
    }

    @Override
    protected @Nullable RenderType getRenderType(LivingEntityRenderState renderState) {
        float death = renderState.deathTime;
        // Late in the death animation the glow is gone
        if (death >= 80.0F) {
            // A null render type skips the glow pass for this frame.
            return null;
        }
        // The ten ticks before that, the glow flickers out every other tick
        if (death >= 70.0F && (int) death % 2 == 0) {
            return null;
        }
        return super.getRenderType(renderState);
    }
}
