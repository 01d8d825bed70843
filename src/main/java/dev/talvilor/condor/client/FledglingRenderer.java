/*
 * Draws the fledgling with the condor's model and textures shrunk to 0.38 scale, with a smaller
 * shadow. It pitches the model by the entity's xRot about a point 0.3 up. Unlike the condor
 * renderer it has no phase texture, bank or flying check, so the pitch applies every frame,
 * including while the entity is dying.
 */
package dev.talvilor.condor.client;

import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.talvilor.TalviLor;
import dev.talvilor.condor.CarrionFledgling;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

/**
 * GeckoLib renderer for the fledgling: the condor model at a reduced scale.
 */
public class FledglingRenderer extends GeoEntityRenderer<CarrionFledgling, LivingEntityRenderState> {
	public FledglingRenderer(EntityRendererProvider.Context context) {
		super(context, new DefaultedEntityGeoModel<>(TalviLor.id("carrion_condor")));
		// The fledgling uses the same model and texture paths as the condor, so a change to those
		// assets changes both entities.
		withScale(0.38f);
		shadowRadius = 0.5f;
	}

	/**
	 * Pitch the model with the entity's xRot, pivoted at the body the same way {@link CondorRenderer}
	 * does at a longer radius.
	 */
	@Override
	protected void applyRotations(RenderPassInfo<LivingEntityRenderState> info, PoseStack poseStack, float nativeScale) {
		super.applyRotations(info, poseStack, nativeScale);
		// The translation up and back cancel out, so the only net effect is the pitch about that
		// height.
		poseStack.translate(0f, 0.3f, 0f);
		poseStack.rotateDegrees(Axis.XP, -info.renderState().xRot);
		poseStack.translate(0f, -0.3f, 0f);
	}

}
