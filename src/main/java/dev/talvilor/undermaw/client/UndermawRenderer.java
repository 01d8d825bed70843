/*
 * Renders the worm through GeckoLib in two stages. addRenderData copies the phase, the body
 * samples relative to the interpolated origin, the head angles and a time value into the render
 * state. adjustModelBonesForRender then reads them back to pose the head and the fifteen chain
 * bones. Model uses the phase to pick the texture, both light levels come from the brightest
 * uncovered part of the body, and GlowLayer draws the emissive pass.
 */
package dev.talvilor.undermaw.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.talvilor.TalviLor;
import dev.talvilor.undermaw.UndermawEntity;
import dev.talvilor.undermaw.WormBody;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Renders the worm by posing each segment bone at its sampled body position, turned along the
 * body direction there. The culling box is grown to cover the whole body.
 */
public class UndermawRenderer extends GeoEntityRenderer<UndermawEntity, LivingEntityRenderState> {
	/**
	 * Read by Model, where 2 or more selects the shed texture.
	 */
	static final DataTicket<Integer> PHASE = DataTicket.create("undermaw_phase", Integer.class);

	/** Per segment: position relative to the entity (x, y, z), then direction (x, y, z), flattened. */
	static final DataTicket<double[]> BODY = DataTicket.create("undermaw_body", double[].class);

	static final DataTicket<Float> HEAD_YAW = DataTicket.create("undermaw_head_yaw", Float.class);

	static final DataTicket<Float> HEAD_PITCH = DataTicket.create("undermaw_head_pitch", Float.class);

	static final DataTicket<Float> TIME = DataTicket.create("undermaw_time", Float.class);

	/**
	 * These scratch buffers are shared by every worm this renderer draws. Their contents are
	 * copied into a new array before addRenderData returns, so a later worm that overwrites them
	 * does not change a state already built.
	 */
	private final Vec3[] pos = new Vec3[WormBody.SEGMENTS];

	private final Vec3[] dirs = new Vec3[WormBody.SEGMENTS];

	public UndermawRenderer(EntityRendererProvider.Context context) {
		super(context, new Model());
		withRenderLayer(GlowLayer::new);
		withScale(WormBody.MODEL_SCALE);
		// A radius of zero means no shadow is drawn.
		this.shadowRadius = 0.0F;
	}

	@Override
	public void addRenderData(UndermawEntity worm, @Nullable Void relatedObject, LivingEntityRenderState state,
			float partialTick) {
		state.addGeckolibData(PHASE, worm.getPhase());
		worm.sampleBody(partialTick, pos, dirs);
		// Positions are stored relative to this interpolated origin, so they become offsets from
		// the model's own origin.
		double ox = Mth.lerp(partialTick, worm.xo, worm.getX());
		double oy = Mth.lerp(partialTick, worm.yo, worm.getY());
		double oz = Mth.lerp(partialTick, worm.zo, worm.getZ());
		// Fifteen segments at six doubles each make 90 entries. A new array is built on every call
		// because the state keeps the reference.
		double[] body = new double[WormBody.SEGMENTS * 6];
		for (int i = 0; i < WormBody.SEGMENTS; i++) {
			body[i * 6] = pos[i].x - ox;
			body[i * 6 + 1] = pos[i].y - oy;
			body[i * 6 + 2] = pos[i].z - oz;
			body[i * 6 + 3] = dirs[i].x;
			body[i * 6 + 4] = dirs[i].y;
			body[i * 6 + 5] = dirs[i].z;
		}
		state.addGeckolibData(BODY, body);
		// rotLerp takes the short way round, so a yaw going from 179 to -179 passes through 180
		// instead of sweeping through 0.
		state.addGeckolibData(HEAD_YAW, Mth.rotLerp(partialTick, worm.yRotO, worm.getYRot()));
		state.addGeckolibData(HEAD_PITCH, Mth.lerp(partialTick, worm.xRotO, worm.getXRot()));
		// Ticks plus the partial fraction, which drives the swell and sway.
		state.addGeckolibData(TIME, worm.tickCount + partialTick);
	}

	@Override
	protected void applyRotations(RenderPassInfo<LivingEntityRenderState> info, PoseStack poseStack, float nativeScale) {
		// No body rotation: the bones are posed in world-aligned space.
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots snapshots) {
		LivingEntityRenderState state = info.renderState();
		// With no body data only the head is posed, using zero angles where they are also missing.
		double[] body = state.getOrDefaultGeckolibData(BODY, (double[]) null);
		float yaw = state.getOrDefaultGeckolibData(HEAD_YAW, 0.0F) * Mth.DEG_TO_RAD;
		float pitch = state.getOrDefaultGeckolibData(HEAD_PITCH, 0.0F) * Mth.DEG_TO_RAD;
		float time = state.getOrDefaultGeckolibData(TIME, 0.0F);
		// Turn the head to the interpolated pitch and yaw.
		snapshots.ifPresent("head", b -> b.setRotation(
				b.getRotX() - pitch, b.getRotY() + Mth.PI - yaw, b.getRotZ()));
		if (body == null) {
			return;
		}
		double unit = 8.0; // one block, in model units
		for (int i = 0; i < WormBody.SEGMENTS; i++) {
			int k = i * 6;
			double dx = body[k + 3];
			double dy = body[k + 4];
			double dz = body[k + 5];
			// Translations are offsets from the bone's rest pose, so each rest coordinate is
			// subtracted from the sampled position.
			double restY = WormBody.RADIUS_TX[i];
			double restZ = restZ(i);
			// Sampled position in model units, less the bone's rest position; X is applied negated.
			double tx = body[k] * unit;
			double ty = body[k + 1] * unit - restY;
			double tz = body[k + 2] * unit - restZ;
			// A direction of (0, 0, -1) gives a yaw of 0, and (-1, 0, 0) gives π/2.
			float rotY = (float) Math.atan2(-dx, -dz);
			// The clamp keeps asin from returning NaN when rounding pushes dy slightly past ±1.
			float rotX = (float) Math.asin(Mth.clamp(dy, -1.0, 1.0));
			// Swell is ±3% with a period of about 31 ticks. The 0.7 radian lag per segment makes
			// the bulge travel from head toward tail.
			float swell = 1.0f + 0.03f * Mth.sin(time * 0.2f - i * 0.7f);
			// The loop index is copied because a lambda can only capture an effectively final
			// local.
			int seg = i;
			snapshots.ifPresent(boneName(i), b -> {
				b.setTranslation((float) -tx, (float) ty, (float) tz);
				b.setRotation(rotX, rotY, b.getRotZ() + 0.04f * Mth.sin(time * 0.15f + seg));
				// Only the cross-section swells, while the segment length along Z stays fixed.
				b.setScale(swell, swell, 1.0f);
			});
		}
	}

	/** Bone name per segment: seg_1..seg_14 then tail. The head sits outside the chain. */
	static String boneName(int i) {
		// For example, 0 gives seg_1, 13 gives seg_14, and 14 gives tail.
		return i == 14 ? "tail" : "seg_" + (i + 1);
	}

	/** Model-space Z of segment {@code i}'s rest position. */
	static double restZ(int i) {
		// Dividing by 0.125 is the same as multiplying by 8, which turns blocks into model units
		// to match the unit used above.
		return WormBody.OFFSET[i] / WormBody.TEXEL;
	}

	/**
	 * Lights the worm with the brightest light among its head and segments that are not inside
	 * solid blocks, instead of the single block at its position.
	 */
	@Override
	protected int getSkyLightLevel(UndermawEntity worm, BlockPos pos) {
		return brightest(worm, LightLayer.SKY);
	}

	@Override
	protected int getBlockLightLevel(UndermawEntity worm, BlockPos pos) {
		return brightest(worm, LightLayer.BLOCK);
	}

	private static int brightest(UndermawEntity worm, LightLayer layer) {
		Level level = worm.level();
		// Light levels run from 0 to 15, so -1 marks that no open block has been read yet.
		int best = -1;
		BlockPos headAt = BlockPos.containing(worm.head());
		if (!UndermawEntity.solid(level, headAt)) {
			best = level.getBrightness(layer, headAt);
		}
		for (int i = 0; i < WormBody.SEGMENTS; i++) {
			BlockPos p = BlockPos.containing(worm.segment(i));
			if (!UndermawEntity.solid(level, p)) {
				best = Math.max(best, level.getBrightness(layer, p));
			}
		}
		if (best >= 0) {
			return best;
		}
		// The whole worm is buried: take the light of the first open block above the head.
		BlockPos.MutableBlockPos up = headAt.mutable();
		// At most 16 blocks are searched upward; if all of them are solid, the head's own block is
		// used.
		for (int k = 0; k < 16; k++) {
			up.move(0, 1, 0);
			if (!UndermawEntity.solid(level, up)) {
				return level.getBrightness(layer, up);
			}
		}
		return level.getBrightness(layer, headAt);
	}

	@Override
	protected AABB getBoundingBoxForCulling(UndermawEntity entity, float partialTicks) {
		// The inflate reaches the body's full length plus four blocks on every side, so trailing
		// segments stay drawn when the entity's own box is off screen.
		return entity.getBoundingBox().inflate(WormBody.LENGTH + 4.0);
	}

	/** No death roll. */
	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0.0F;
	}

	/** Hurt tint while damaged, but not while dying. */
	@Override
	public int getPackedOverlay(UndermawEntity entity, @Nullable Void relatedObject, float u, float partialTick) {
		// The red hurt tint only appears while hurtTime is positive and deathTime is still zero.
		return OverlayTexture.pack(OverlayTexture.u(u), OverlayTexture.v(entity.hurtTime > 0 && entity.deathTime == 0));
	}

	static final class Model extends DefaultedEntityGeoModel<UndermawEntity> {
		private static final Identifier SHED = TalviLor.id("textures/entity/undermaw_shed.png");

		Model() {
			super(TalviLor.id("undermaw"));
		}

		@Override
		public Identifier getTextureResource(GeoRenderState renderState) {
			// When the phase is missing it defaults to 1, which keeps the base texture.
			return renderState.getOrDefaultGeckolibData(PHASE, 1) >= 2 ? SHED : super.getTextureResource(renderState);
		}
	}

	static final class GlowLayer extends AutoGlowingGeoLayer<UndermawEntity, Void, LivingEntityRenderState> {
		GlowLayer(GeoRenderer<UndermawEntity, Void, LivingEntityRenderState> renderer) {
			super(renderer);
		}

		@Override
		protected @Nullable RenderType getRenderType(LivingEntityRenderState renderState) {
			// No glow late in the death animation.
			if (renderState.deathTime >= 100.0F) {
				return null;
			}
			return super.getRenderType(renderState);
		}
	}
}
