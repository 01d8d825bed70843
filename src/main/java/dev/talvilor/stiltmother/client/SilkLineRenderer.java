/*
 * Draws a silk strand from a line entity to the hand of the player who owns it, bowed downward by
 * a parabolic sag. extractRenderState works out the offset from the entity to that hand and copies
 * the entity's reach and slack into State once per frame. submit then draws the curve from State
 * alone, in a space where the entity sits at the origin. handPos picks the hand, using a
 * camera-based point for the local first-person player and a body-yaw estimate for everyone else.
 */
package dev.talvilor.stiltmother.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.talvilor.stiltmother.SilkLine;
import dev.talvilor.stiltmother.Stiltmother;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

/**
 * Renders a SilkLine as a sagging line from the line entity to the owner's spinneret hand.
 */
public class SilkLineRenderer extends EntityRenderer<SilkLine, SilkLineRenderer.State> {

	private static final int SILK = 0xFFF1EEF6;
	/**
	 * The curve is split into this many straight pieces, and each piece costs two vertices.
	 */
	private static final int SEGMENTS = 20;

	/**
	 * Filled per frame by extractRenderState; submit reads only these fields.
	 */
	public static class State extends EntityRenderState {
		Vec3 toHand = Vec3.ZERO;
		float reach;
		float slack;
		boolean visible;
	}

	public SilkLineRenderer(EntityRendererProvider.Context context) {
		super(context);
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(SilkLine entity, State state, float partialTicks) {
		super.extractRenderState(entity, state, partialTicks);
		Player owner = entity.owner();
		// With no owner the other fields keep whatever an earlier frame left, but submit draws
		// nothing while visible is false.
		state.visible = owner != null;
		if (owner == null) {
			return;
		}

		// swing progress shapes a small bop of the hand position
		float swing = Mth.sin(Mth.sqrt(owner.getSwingAnimation(partialTicks)) * Mth.PI);
		// The swing term peaks at 1 when the animation is 0.25 (sqrt 0.5 times PI is PI/2) and is
		// 0 at both ends. toHand is relative to the entity, so the hand end of the curve is this
		// vector and the entity end is the origin.
		state.toHand = handPos(owner, swing, partialTicks).subtract(entity.getPosition(partialTicks));
		state.reach = entity.reach(partialTicks);
		state.slack = entity.slack(partialTicks);
	}

	@Override
	public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
		if (state.visible) {
			float hx = (float) state.toHand.x;
			float hy = (float) state.toHand.y;
			float hz = (float) state.toHand.z;
			float length = Mth.sqrt(hx * hx + hy * hy + hz * hz);
			// The sag grows with distance but is capped: a 10-block strand sags 1.2 times slack,
			// and anything from 25 blocks on sags 3 times slack.
			float sag = state.slack * Math.min(3.0F, length * 0.12F);
			float reach = state.reach;
			float width = Minecraft.getInstance().gameRenderer.gameRenderState().windowRenderState
					.appropriateLineWidth * 1.4F;

			collector.submitCustomGeometry(poseStack, RenderTypes.lines(), (pose, buffer) -> {
				for (int i = 0; i < SEGMENTS; i++) {
					// The parameter runs from 0 at the hand toward 1 at the entity, so a reach
					// below 1 stops the curve short; reach 0.5 draws only the hand half.
					float a0 = reach * i / SEGMENTS;
					float a1 = reach * (i + 1) / SEGMENTS;
					segment(buffer, pose, hx, hy, hz, sag, a0, a1, width);
					// Each piece is emitted as a vertex pair, a0 then a1, forming one line; the
					// second vertex's normal points back toward a0.
					segment(buffer, pose, hx, hy, hz, sag, a1, a0, width);
				}
			});
		}
		// This runs whether or not the strand was drawn.
		super.submit(state, poseStack, collector, camera);
	}

	/**
	 * Emits one vertex at curve parameter a, with a unit normal pointing toward the curve point at
	 * parameter next.
	 */
	private static void segment(VertexConsumer buffer, PoseStack.Pose pose,
			float hx, float hy, float hz, float sag, float a, float next, float width) {
		float x = hx * (1.0F - a);
		// 4a(1-a) is 0 at both ends and 1 at a = 0.5, so the strand dips exactly sag blocks below
		// the straight chord at its midpoint.
		float y = hy * (1.0F - a) - sag * 4.0F * a * (1.0F - a);
		float z = hz * (1.0F - a);

		float nx = hx * (1.0F - next) - x;
		float ny = hy * (1.0F - next) - sag * 4.0F * next * (1.0F - next) - y;
		float nz = hz * (1.0F - next) - z;
		float len = Mth.sqrt(nx * nx + ny * ny + nz * nz);
		// The floor keeps the division finite when both parameters coincide, as with reach 0,
		// where a0 and a1 are both 0.
		if (len < 1.0e-5F) {
			len = 1.0e-5F;
		}

		buffer.addVertex(pose, x, y, z)
				.setColor(SILK)
				.setNormal(pose, nx / len, ny / len, nz / len)
				.setLineWidth(width);
	}

	// world position of the hand holding the spinneret (or the off hand otherwise)
	private Vec3 handPos(Player owner, float swing, float partialTicks) {
		boolean main = owner.getMainHandItem().is(Stiltmother.SPINNERET.get());
		// The off hand is used whenever the main hand does not hold the spinneret.
		HumanoidArm arm = main ? owner.getMainArm() : owner.getMainArm().getOpposite();
		int invert = arm == HumanoidArm.RIGHT ? 1 : -1;

		// The camera-based point applies only to the local player in first person with a camera
		// present; every other case falls through to the body-yaw estimate.
		if (entityRenderDispatcher.options.getCameraType().isFirstPerson() && owner == Minecraft.getInstance().player
				&& entityRenderDispatcher.camera != null) {
			float fov = entityRenderDispatcher.options.fov().get();
			// The point sits 0.525 to the hand's side and 0.1 down on the near plane. It is scaled
			// by 960 over fov (about 13.7 at fov 70) and then tipped by the swing bop.
			Vec3 view = entityRenderDispatcher.camera.getNearPlane(fov)
					.getPointOnPlane(invert * 0.525F, -0.1F)
					.scale(960.0 / fov)
					.yRot(swing * 0.5F)
					.xRot(-swing * 0.7F);
			return owner.getEyePosition(partialTicks).add(view);
		}

		// third person: approximate from the body yaw at hand height, on the owner's side
		float yaw = Mth.lerp(partialTicks, owner.yBodyRotO, owner.yBodyRot) * Mth.DEG_TO_RAD;
		double sin = Mth.sin(yaw);
		double cos = Mth.cos(yaw);
		float scale = owner.getScale();
		double right = invert * 0.35 * scale;
		double forward = 0.8 * scale;
		float y = owner.isCrouching() ? -0.1875F : 0.0F;
		// At yaw 0 the offset is (-right, y - 0.45 scale, forward), so at scale 1 a right hand
		// sits 0.8 ahead along +z and 0.35 toward -x. The offset turns with the body.
		return owner.getEyePosition(partialTicks).add(-cos * right - sin * forward,
				y - 0.45 * scale, -sin * right + cos * forward);
	}

	/**
	 * The strand reaches out to the owner's hand, so it can be on screen while the entity's own
	 * box is not.
	 */
	@Override
	protected boolean affectedByCulling(SilkLine entity) {
		return false;
	}
}
