/*
 * Stand-in for GeckoLib's entity renderer (com.geckolib.renderer.GeoEntityRenderer): draws an entity
 * with a GeckoLib model, a scale and extra render layers. While the state is extracted, a living
 * entity's angles and timers are copied too, and then addRenderData runs.
 */
package com.geckolib.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable, R extends EntityRenderState & GeoRenderState>
        extends EntityRenderer<T, R> implements GeoRenderer<T, Void, R> {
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
        }
        addRenderData(entity, null, state, partialTick);
    }

    /** Turns the model for the pass before its bones are posed; the base adds nothing. */
    protected void applyRotations(RenderPassInfo<R> renderPassInfo, PoseStack poseStack, float nativeScale) {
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
