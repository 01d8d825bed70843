/*
 * Renders the Pale Hunger with GeckoLib at 1.6 scale, plus an emissive glow layer. addRenderData
 * copies the entity's phase, its action and an effective hidden flag into the render state. The
 * bone adjustment, the texture choice and the glow layer later read only those stored values. A
 * hidden boss has its whole bone tree skipped and its glow suppressed, a phase of 2 or more swaps
 * to the starved texture, and while idle or stalking the neck and head turn toward the view
 * angles.
 */
package dev.talvilor.palehunger.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import dev.talvilor.TalviLor;
import dev.talvilor.palehunger.PaleHungerEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * Pale Hunger client render. While hidden the model is not drawn at all. When
 * visible and idle or stalking, the head and neck bones follow the clamped view angles.
 */
public class PaleHungerRenderer extends GeoEntityRenderer<PaleHungerEntity, LivingEntityRenderState> {
	/**
	 * Keys for per-frame values handed from the entity to the render state; readers fall back to
	 * defaults (phase 1, action 0, not hidden) when a key is absent.
	 */
	static final DataTicket<Integer> PHASE = DataTicket.create("pale_hunger_phase", Integer.class);
	static final DataTicket<Integer> ACTION = DataTicket.create("pale_hunger_action", Integer.class);
	static final DataTicket<Boolean> HIDDEN = DataTicket.create("pale_hunger_hidden", Boolean.class);

	public PaleHungerRenderer(EntityRendererProvider.Context context) {
		super(context, new Model());
		this.withRenderLayer(GlowLayer::new);
		this.withScale(PaleHungerEntity.MODEL_SCALE);
		this.shadowRadius = 1.6F;
	}

	@Override
	public void addRenderData(PaleHungerEntity hunger, @Nullable Void relatedObject,
			LivingEntityRenderState state, float partialTick) {
		state.addGeckolibData(PHASE, hunger.getPhase());
		// The action is stored as its ordinal, so the bone code compares against Action ordinals
		// rather than enum values.
		state.addGeckolibData(ACTION, hunger.getAction().ordinal());
		boolean hidden = hunger.isHidden();
		// A player holding a light within 10 blocks sees the hidden boss.
		Player me = Minecraft.getInstance().player;
		// distanceToSqr below 100 means closer than 10 blocks; the check uses the local client
		// player, so each viewer decides the reveal separately.
		if (hidden && me != null && me.distanceToSqr(hunger) < 100 && PaleHungerEntity.holdsLight(me)) {
			hidden = false;
		}
		// Spectators always see the boss.
		if (me != null && me.isSpectator()) {
			hidden = false;
		}
		state.addGeckolibData(HIDDEN, hidden);
	}

	@Override
	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		LivingEntityRenderState state = renderPassInfo.renderState();
		if (state.getOrDefaultGeckolibData(HIDDEN, false)) {
			// Skipping root together with its children hides every bone, so no part of the model
			// is drawn.
			snapshots.ifPresent("root", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
			return;
		}

		// Gaze tracking only while idle or stalking, and not while dying.
		int action = state.getOrDefaultGeckolibData(ACTION, 0);
		if ((action != PaleHungerEntity.Action.NONE.ordinal() && action != PaleHungerEntity.Action.STALK.ordinal())
			|| state.deathTime > 0.0F) {
			return;
		}

		// Turn neck and head by a share of the clamped yaw and pitch.
		float yawClamp = Mth.clamp(state.yRot, -60.0F, 60.0F) * Mth.DEG_TO_RAD;
		float pitchClamp = Mth.clamp(state.xRot, -30.0F, 35.0F) * Mth.DEG_TO_RAD;
		snapshots.ifPresent("neck", snapshot -> snapshot
			.setRotY(snapshot.getRotY() - (yawClamp * 0.4F))
			.setRotX(snapshot.getRotX() - (pitchClamp * 0.4F)));
		snapshots.ifPresent("head", snapshot -> snapshot
			.setRotY(snapshot.getRotY() - (yawClamp * 0.6F))
			.setRotX(snapshot.getRotX() - (pitchClamp * 0.6F)));
	}

	@Override
	protected AABB getBoundingBoxForCulling(PaleHungerEntity entity, float partialTicks) {
		// Enlarges the culling box by 4 blocks sideways and 3 vertically, so the model keeps
		// drawing when only the space just outside its hitbox is in view.
		return entity.getBoundingBox().inflate(4, 3, 4);
	}

	@Override
	protected float getDeathMaxRotation(GeoRenderState renderState) {
		// No rotation on death.
		return 0.0F;
	}

	@Override
	public int getPackedOverlay(PaleHungerEntity entity, @Nullable Void relatedObject, float u, float partialTick) {
		// The hurt tint is applied only while hurtTime is positive and the death timer has not
		// started, so the dying body does not flash.
		return OverlayTexture.pack(OverlayTexture.u(u), OverlayTexture.v(entity.hurtTime > 0 && entity.deathTime == 0));
	}

	static final class Model extends DefaultedEntityGeoModel<PaleHungerEntity> {
		private static final Identifier STARVED = TalviLor.id("textures/entity/pale_hunger_starved.png");

		Model() {
			super(TalviLor.id("pale_hunger"));
		}

		@Override
		public Identifier getTextureResource(GeoRenderState renderState) {
			// Starved texture from phase 2 on.
			return renderState.getOrDefaultGeckolibData(PHASE, 1) >= 2 ? STARVED : super.getTextureResource(renderState);
		}
	}

	static final class GlowLayer extends AutoGlowingGeoLayer<PaleHungerEntity, Void, LivingEntityRenderState> {
		GlowLayer(GeoRenderer<PaleHungerEntity, Void, LivingEntityRenderState> parent) {
			super(parent);
		}

		@Override
		protected @Nullable RenderType getRenderType(LivingEntityRenderState renderState) {
			// No glow late in the death animation.
			if (renderState.deathTime >= 60.0F)
				return null;
			// No glow while hidden.
			if (renderState.getOrDefaultGeckolibData(HIDDEN, false))
				return null;
			// Otherwise falls back to the layer's default glow render type.
			return super.getRenderType(renderState);
		}
	}
}
