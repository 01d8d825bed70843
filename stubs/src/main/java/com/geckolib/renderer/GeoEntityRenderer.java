/*
 * Stand-in for GeckoLib's entity renderer (com.geckolib.renderer.GeoEntityRenderer): draws an entity
 * with a GeckoLib model, a scale and extra render layers.
 * Extracting the state copies a living entity's angles and timers (another entity's yaw), asks
 * each animation controller what to play, runs addRenderData and keeps the packed overlay and the
 * animations playing in the state. Submitting turns the model (applyRotations), scales it, takes
 * the bones at rest (the placeholder animations move none), lets adjustModelBonesForRender change
 * them, poses the model's bones from them and submits it, then each layer's pass.
 */
package com.geckolib.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;
import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable, R extends EntityRenderState & GeoRenderState>
        extends EntityRenderer<T, R> implements GeoRenderer<T, Void, R> {
    /** The yaw of an entity that is not living, in degrees. */
    private static final DataTicket<Float> YAW = DataTicket.create("geckolib_yaw", Float.class);
    private static final DataTicket<Integer> PACKED_OVERLAY = DataTicket.create("geckolib_packed_overlay", Integer.class);
    /** What each controller plays this frame, by controller name (null when it plays nothing). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final DataTicket<Map<String, @Nullable String>> ANIMATIONS =
            DataTicket.create("geckolib_animations", (Class<Map<String, String>>) (Class) Map.class);
    /** An entity moving at least this far sideways in a tick counts as moving for the controllers. */
    private static final double MOVING = 0.01;
    /** A dying body tips over during its first second (20 ticks). */
    private static final float DEATH_TIP_TICKS = 20.0F;

    private final GeoModel<T> model;
    private final List<GeoRenderLayer<T, Void, R>> renderLayers = new ArrayList<>();
    private float scale = 1.0F;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    /** Adds a layer, built with this renderer. */
    public GeoEntityRenderer<T, R> withRenderLayer(Function<? super GeoRenderer<T, Void, R>, ? extends GeoRenderLayer<T, Void, R>> layerFactory) {
        renderLayers.add(layerFactory.apply(this));
        return this;
    }

    /** Scales the whole model. */
    public GeoEntityRenderer<T, R> withScale(float scale) {
        this.scale = scale;
        return this;
    }

    /**
     * A living render state: it is also a plain entity state, so it serves renderers of either
     * kind of R.
     */
    @Override
    @SuppressWarnings("unchecked")
    public R createRenderState() {
        return (R) new LivingEntityRenderState();
    }

    @Override
    public void extractRenderState(T entity, R state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        if (entity instanceof LivingEntity living && state instanceof LivingEntityRenderState livingState) {
            LivingEntityRenderer.extractLivingState(living, livingState, partialTick);
        } else {
            state.addGeckolibData(YAW, Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot()));
        }
        GeckoLibResources.Animations animations = model.getAnimations();
        boolean moving = Math.abs(entity.getX() - entity.xo) + Math.abs(entity.getZ() - entity.zo) >= MOVING;
        Map<String, @Nullable String> playing = new LinkedHashMap<>();
        for (AnimationController<?> controller : entity.getAnimatableInstanceCache().getManager().getAnimationControllers()) {
            controller.process(moving, entity.tickCount + partialTick, animations);
            playing.put(controller.getName(), controller.getCurrentAnimationName());
        }
        state.addGeckolibData(ANIMATIONS, Collections.unmodifiableMap(playing));
        addRenderData(entity, null, state, partialTick);
        state.addGeckolibData(PACKED_OVERLAY, getPackedOverlay(entity, null, 0.0F, partialTick));
    }

    @Override
    public void submit(R state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        BakedGeoModel baked = model.getBakedModel();
        poseStack.pushPose();
        RenderPassInfo<R> pass = new RenderPassInfo<>(state, poseStack, baked,
                state.getOrDefaultGeckolibData(PACKED_OVERLAY, OverlayTexture.NO_OVERLAY));
        applyRotations(pass, poseStack, scale);
        poseStack.scale(scale, scale, scale);
        BoneSnapshots snapshots = new BoneSnapshots(baked.boneNames());
        adjustModelBonesForRender(pass, snapshots);
        baked.pose(snapshots);
        collector.submitModel(baked, state, poseStack, RenderTypes.entityTranslucent(model.getTextureResource(state)),
                state.lightCoords, pass.packedOverlay(), -1, null, state.outlineColor);
        for (GeoRenderLayer<T, Void, R> layer : renderLayers) {
            layer.submitRenderLayer(pass, collector);
        }
        poseStack.popPose();
        super.submit(state, poseStack, collector, camera);
    }

    /**
     * Turns the model for the pass before its bones are posed: to face the body's yaw (an entity
     * that is not living, its yaw), and a dying body tips over sideways up to getDeathMaxRotation.
     */
    protected void applyRotations(RenderPassInfo<R> renderPassInfo, PoseStack poseStack, float nativeScale) {
        R state = renderPassInfo.renderState();
        if (state instanceof LivingEntityRenderState living) {
            poseStack.rotateDegrees(Axis.YP, 180.0F - living.bodyRot);
            if (living.deathTime > 0.0F) {
                float tip = Math.min(1.0F, living.deathTime / DEATH_TIP_TICKS);
                poseStack.rotateDegrees(Axis.ZP, tip * getDeathMaxRotation(state));
            }
        } else {
            poseStack.rotateDegrees(Axis.YP, 180.0F - state.getOrDefaultGeckolibData(YAW, 0.0F));
        }
    }

    /** The furthest the body tips over while dying, in degrees. */
    protected float getDeathMaxRotation(GeoRenderState renderState) {
        return 90.0F;
    }

    /** The hurt tint shows while a living entity is hurt. */
    @Override
    public int getPackedOverlay(T animatable, @Nullable Void relatedObject, float u, float partialTick) {
        return OverlayTexture.pack(OverlayTexture.u(u), OverlayTexture.v(animatable instanceof LivingEntity living && living.hurtTime > 0));
    }
}
