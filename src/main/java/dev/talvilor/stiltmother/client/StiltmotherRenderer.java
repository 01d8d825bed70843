/*
 * Draws the Stiltmother through GeckoLib and puts two integers into each frame's render state. The
 * phase is read by StiltmotherModel to pick the texture, and the broken-leg mask is read here to
 * hide snapped legs. Both readers fall back to defaults (phase 1, no broken legs) when the data is
 * absent. The renderer also attaches the glow layer, widens the culling box, removes the death
 * roll and limits the hurt tint.
 */
package dev.talvilor.stiltmother.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import dev.talvilor.stiltmother.LegRig;
import dev.talvilor.stiltmother.StiltmotherEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * Renders the Stiltmother. Passes the phase and the broken-leg mask to the model; broken legs
 * hide their lower segment.
 */
public class StiltmotherRenderer extends GeoEntityRenderer<StiltmotherEntity, LivingEntityRenderState> {

	/**
	 * These keys carry per-frame entity data in the render state; StiltmotherModel reads PHASE
	 * from outside this class.
	 */
	static final DataTicket<Integer> PHASE = DataTicket.create("stiltmother_phase", Integer.class);
	static final DataTicket<Integer> BROKEN_LEGS = DataTicket.create("stiltmother_broken_legs", Integer.class);

	public StiltmotherRenderer(EntityRendererProvider.Context context) {
		super(context, new StiltmotherModel());
		withRenderLayer(StiltmotherGlowLayer::new);
		this.shadowRadius = 2.5F;
	}

	@Override
	public void addRenderData(StiltmotherEntity animatable, @Nullable Void relatedObject,
			LivingEntityRenderState renderState, float partialTick) {
		renderState.addGeckolibData(PHASE, animatable.getPhase());
		renderState.addGeckolibData(BROKEN_LEGS, animatable.getBrokenLegMask());
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		int broken = renderPassInfo.renderState().getOrDefaultGeckolibData(BROKEN_LEGS, 0);
		// Bit n hides leg n, so mask 0b101 hides the lower segments of legs 0 and 2. ifPresent
		// skips any leg whose bone is not in the model.
		for (int leg = 0; leg < LegRig.LEGS; leg++) {
			if ((broken & (1 << leg)) != 0) {
				// The lambda needs an effectively final copy, and the loop variable is not one.
				int finalLeg = leg;
				// hide the snapped lower segment and everything attached below it
				snapshots.ifPresent(LegRig.boneName(finalLeg) + "_lower",
						snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
			}
		}
	}

	@Override
	protected AABB getBoundingBoxForCulling(StiltmotherEntity entity, float partialTicks) {
		// leg bones swing well past the base hitbox; keep the whole spider from being culled
		return entity.getBoundingBox().inflate(4.5, 1.0, 4.5);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		// no death roll
		return 0.0F;
	}

	@Override
	public int getPackedOverlay(StiltmotherEntity entity, @Nullable Void relatedObject, float u, float partialTick) {
		// The red hurt tint shows only while hurt and not yet dying, so a dying Stiltmother is
		// never tinted.
		return OverlayTexture.pack(OverlayTexture.u(u), OverlayTexture.v(entity.hurtTime > 0 && entity.deathTime == 0));
	}
}
