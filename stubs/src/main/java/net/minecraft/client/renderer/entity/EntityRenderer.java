/*
 * Stand-in for Minecraft's entity renderer (net.minecraft.client.renderer.entity.EntityRenderer): it
 * makes a render state, fills it from the entity each frame (extractRenderState) and submits what
 * it draws from the state alone (submit). The base draws only the name tag of an entity that shows
 * its name (a custom name, by default) and keeps the shadow's radius. An entity is drawn
 * when it is near enough to the camera and, unless it is exempt from culling, its culling box is
 * in view.
 */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    /** A name tag floats this far above the entity's box, in blocks. */
    private static final double NAME_TAG_LIFT = 0.5;
    protected final EntityRenderDispatcher entityRenderDispatcher;
    /** Radius of the shadow under the entity, in blocks; 0 for none. */
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
    }

    public abstract S createRenderState();

    /** A fresh state filled from the entity for this frame. */
    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ, float partialTick) {
        if (!entity.shouldRenderAtSqrDistance(entity.distanceToSqr(camX, camY, camZ))) return false;
        return !affectedByCulling(entity) || frustum.isVisible(getBoundingBoxForCulling(entity, partialTick));
    }

    /** Position interpolated by partialTick, age, and the light at the entity's block. */
    public void extractRenderState(T entity, S state, float partialTick) {
        state.x = Mth.lerp(partialTick, entity.xo, entity.getX());
        state.y = Mth.lerp(partialTick, entity.yo, entity.getY());
        state.z = Mth.lerp(partialTick, entity.zo, entity.getZ());
        state.ageInTicks = entity.tickCount + partialTick;
        BlockPos pos = entity.blockPosition();
        state.lightCoords = LightCoordsUtil.pack(getBlockLightLevel(entity, pos), getSkyLightLevel(entity, pos));
        state.shadowRadius = shadowRadius;
        Camera camera = entityRenderDispatcher.camera;
        double distanceSq = camera == null ? 0.0 : entity.distanceToSqr(camera.position());
        state.nameTag = shouldShowName(entity, distanceSq) ? entity.getDisplayName() : null;
        state.nameTagAttachment = new Vec3(0.0, entity.getBbHeight() + NAME_TAG_LIFT, 0.0);
    }

    /** The base draws the name tag, when there is one. */
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.nameTag != null) {
            collector.submitNameTag(poseStack, state.nameTagAttachment, state.nameTag, state.lightCoords);
        }
    }

    /** Offset from the entity's position at which it is drawn. */
    public Vec3 getRenderOffset(S state) {
        return Vec3.ZERO;
    }

    protected boolean shouldShowName(T entity, double distanceToCameraSq) {
        return entity.hasCustomName();
    }

    /** Whether the entity is skipped when its culling box is out of view. */
    protected boolean affectedByCulling(T entity) {
        return true;
    }

    protected AABB getBoundingBoxForCulling(T entity, float partialTicks) {
        return entity.getBoundingBox();
    }

    protected int getSkyLightLevel(T entity, BlockPos pos) {
        return entity.level().getBrightness(LightLayer.SKY, pos);
    }

    protected int getBlockLightLevel(T entity, BlockPos pos) {
        return entity.level().getBrightness(LightLayer.BLOCK, pos);
    }
}
