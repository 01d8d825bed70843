/*
 * Draws the condor with GeckoLib, passing values from the entity to the model only through the
 * render state. Each frame addRenderData copies the phase, an interpolated bank angle and the
 * flying flag into that state. The model later reads the phase back to pick its texture, and
 * applyRotations reads bank and flying to tilt the pose. The glow layer and the overlay depend on
 * the death and hurt timers, and culling uses an enlarged box because the model is much bigger
 * than the entity.
 */
package dev.talvilor.condor.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.talvilor.TalviLor;
import dev.talvilor.condor.CondorEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * GeckoLib renderer for the Carrion Condor. Phase is exposed as render data so the model can switch
 * to the enraged texture.
 */
public class CondorRenderer extends GeoEntityRenderer<CondorEntity, LivingEntityRenderState> {

	/** Render data copied from the condor each frame. */
	static final DataTicket<Integer> PHASE = DataTicket.create("condor_phase", Integer.class);
	/**
	 * BANK is an angle in degrees, because applyRotations passes it straight to rotateDegrees.
	 * FLYING decides whether that tilt is applied at all.
	 */
	static final DataTicket<Float> BANK = DataTicket.create("condor_bank", Float.class);
	static final DataTicket<Boolean> FLYING = DataTicket.create("condor_flying", Boolean.class);

	/** Height (model units) the bank and pitch rotate about — the body centre. */
	private static final float PIVOT = 0.85f;

	public CondorRenderer(EntityRendererProvider.Context context) {
		super(context, new Model());
		// GlowLayer::new is called with this renderer, so the layer draws on top of the same model
		// and render state.
		withRenderLayer(GlowLayer::new);
		shadowRadius = 1.4f;
	}

	@Override
	public void addRenderData(CondorEntity condor, @Nullable Void relatedObject, LivingEntityRenderState state,
			float partialTick) {
		// The phase is re-read every frame, so the texture changes on the first frame after the
		// entity reaches phase 2.
		state.addGeckolibData(PHASE, condor.getPhase());
		// This blends the previous tick's bank with the current one. For example, partialTick 0.25
		// with bankO 10 and bank 30 gives 10 + 0.25 × 20 = 15, which keeps the roll smooth between
		// ticks.
		state.addGeckolibData(BANK, Mth.lerp(partialTick, condor.bankO, condor.bank));
		state.addGeckolibData(FLYING, condor.isFlying());
	}

	/** While flying and alive, bank and pitch the whole model pivoted at its body centre. */
	@Override
	protected void applyRotations(RenderPassInfo<LivingEntityRenderState> info, PoseStack poseStack, float nativeScale) {
		super.applyRotations(info, poseStack, nativeScale);
		LivingEntityRenderState state = info.renderState();
		// If the flag is missing it defaults to true, so the tilt still applies. Any death time
		// above zero skips the tilt, so a dying condor is drawn with only the base rotations.
		if (!state.getOrDefaultGeckolibData(FLYING, true) || state.deathTime > 0f) {
			return;
		}
		// Moving up to PIVOT, rotating, then moving back by the same amount makes both rotations
		// turn about the body centre instead of the feet. If either translate is dropped, the
		// model swings around its base or is left offset.
		poseStack.translate(0f, PIVOT, 0f);
		// The bank becomes a roll about Z and the entity's xRot becomes a pitch about X. Both are
		// negated to match the direction the pose stack rotates.
		poseStack.rotateDegrees(Axis.ZP, -(float) state.getOrDefaultGeckolibData(BANK, 0f));
		poseStack.rotateDegrees(Axis.XP, -state.xRot);
		poseStack.translate(0f, -PIVOT, 0f);
	}

	/** The model reaches well beyond the entity's bounding box. */
	@Override
	protected AABB getBoundingBoxForCulling(CondorEntity entity, float partialTicks) {
		// inflate adds to both sides of the box. The culling box grows by 11 blocks in width and
		// depth and by 5 in height, so parts of the model outside the hitbox are still drawn near
		// screen edges.
		return entity.getBoundingBox().inflate(5.5, 2.5, 5.5);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		// Returning 0 means the body gets no death rotation while the death animation plays.
		return 0f;
	}

	/**
	 * The u value from the caller is kept as it is; only the v row is chosen here.
	 */
	@Override
	public int getPackedOverlay(CondorEntity entity, @Nullable Void relatedObject, float u, float partialTick) {
		// Red hurt tint only while the condor is alive.
		return OverlayTexture.pack(OverlayTexture.u(u), OverlayTexture.v(entity.hurtTime > 0 && entity.deathTime == 0));
	}

	/**
	 * The model, animation and base texture all come from the default carrion_condor paths, and
	 * only the texture is swapped once the phase is high enough.
	 */
	static final class Model extends DefaultedEntityGeoModel<CondorEntity> {
		private static final Identifier ENRAGED =
			TalviLor.id("textures/entity/carrion_condor_enraged.png");

		Model() {
			super(TalviLor.id("carrion_condor"));
		}

		@Override
		public Identifier getTextureResource(GeoRenderState renderState) {
			// A missing phase defaults to 1, which gives the normal texture. Any phase of 2 or
			// more selects ENRAGED.
			int phase = renderState.getOrDefaultGeckolibData(PHASE, 1);
			return phase >= 2 ? ENRAGED : super.getTextureResource(renderState);
		}
	}

	/**
	 * Draws the model a second time with the emissive texture that AutoGlowingGeoLayer provides.
	 */
	static final class GlowLayer extends AutoGlowingGeoLayer<CondorEntity, Void, LivingEntityRenderState> {
		GlowLayer(GeoRenderer<CondorEntity, Void, LivingEntityRenderState> renderer) {
			super(renderer);
		}

		@Override
		protected @Nullable RenderType getRenderType(LivingEntityRenderState renderState) {
			// Once deathTime reaches 70 no glow render type is returned, so the glow is not drawn
			// for the rest of the death animation.
			return renderState.deathTime >= 70f ? null : super.getRenderType(renderState);
		}
	}
}
