/*
 * Renders the Spore Warden through GeckoLib and passes two entity values, phase and action
 * ordinal, from the entity to the render state through data tickets. The model reads the phase to
 * swap textures. The bone pass reads the action to decide whether to add idle head tracking on top
 * of the animation. The death timer also feeds the hit flash, the bone pass, and a glow layer that
 * switches off late in the death.
 */
package dev.talvilor.sporewarden.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import dev.talvilor.TalviLor;
import dev.talvilor.sporewarden.SporeWardenEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * A scale of 1.45 and a shadow radius of 2 fit the large model, and the inner Model and GlowLayer
 * depend on the tickets filled in here.
 */
public class SporeWardenRenderer extends GeoEntityRenderer<SporeWardenEntity, LivingEntityRenderState> {

    /** Current phase, copied into render data for phase-based texture selection. */
    static final DataTicket<Integer> PHASE = DataTicket.create("spore_warden_phase", Integer.class);
    /** Current {@link SporeWardenEntity.Action} ordinal, used to gate the idle head-tracking. */
    static final DataTicket<Integer> ACTION = DataTicket.create("spore_warden_action", Integer.class);

    public SporeWardenRenderer(EntityRendererProvider.Context context) {
        super(context, new Model());
        // The custom GlowLayer replaces the plain auto-glow layer so the glow can stop partway
        // through death.
        withRenderLayer(GlowLayer::new);
        withScale(SporeWardenEntity.MODEL_SCALE);
        shadowRadius = 2.0F;
    }

    @Override
    public void addRenderData(SporeWardenEntity warden, @Nullable Void relatedObject, LivingEntityRenderState state, float partialTick) {
        // Both values are copied once per frame, before bones or textures are resolved, so the
        // later passes read state instead of the entity.
        state.addGeckolibData(PHASE, warden.getPhase());
        state.addGeckolibData(ACTION, warden.getAction().ordinal());
    }

    /** Idle head-tracking: chest, face and cap turn part of the way toward the clamped look direction, on top of the
     * animated pose. Skipped during actions and death, where the animation owns the bones. */
    @Override
    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots snapshots) {
        LivingEntityRenderState state = info.renderState();
        // A state with no ACTION data falls back to ordinal 0.
        int action = state.getOrDefaultGeckolibData(ACTION, 0);
        // Any active action or death means the animation controls these bones, so no look offset
        // is added.
        if (action != SporeWardenEntity.Action.NONE.ordinal() || state.deathTime > 0) {
            return;
        }
        // Clamping bounds the turn. For example, a yRot of 60° becomes 45°, which is about 0.785
        // rad.
        float yaw = Mth.clamp(state.yRot, -45, 45) * Mth.DEG_TO_RAD;
        float pitch = Mth.clamp(state.xRot, -20, 25) * Mth.DEG_TO_RAD;
        // The three bones take shrinking shares of the yaw (0.35, 0.5, 0.2), and the shares add
        // onto the animated rotation. With yaw at 0.785 rad, the chest turns by −0.275 rad.
        snapshots.ifPresent("chest", snapshot -> snapshot.setRotY(snapshot.getRotY() - 0.35F * yaw));
        snapshots.ifPresent("face", snapshot -> snapshot.setRotY(snapshot.getRotY() - 0.5F * yaw).setRotX(snapshot.getRotX() - 0.45F * pitch));
        snapshots.ifPresent("cap", snapshot -> snapshot.setRotY(snapshot.getRotY() - 0.2F * yaw).setRotX(snapshot.getRotX() - 0.25F * pitch));
    }

    /** Generous culling slack so the large model doesn't pop out of view. */
    @Override
    protected AABB getBoundingBoxForCulling(SporeWardenEntity entity, float partialTicks) {
        // The box is 8 blocks wider on each horizontal axis and 6 taller overall than the hitbox.
        return entity.getBoundingBox().inflate(4.0, 3.0, 4.0);
    }

    /** No death tip-over. */
    @Override
    protected float getDeathMaxRotation(GeoRenderState renderState) {
        // Returning 0 keeps the body upright for the whole death animation.
        return 0.0F;
    }

    /** Red hit-flash while recently damaged, but not during death. */
    @Override
    public int getPackedOverlay(SporeWardenEntity entity, @Nullable Void relatedObject, float u, float partialTick) {
        // Uses the same hurt-without-death rule as the shroom renderer.
        return OverlayTexture.pack(OverlayTexture.u(u), OverlayTexture.v(entity.hurtTime > 0 && entity.deathTime == 0));
    }

    /** Phase-aware texture selection (see {@link #getTextureResource}). */
    static final class Model extends DefaultedEntityGeoModel<SporeWardenEntity> {
        private static final Identifier BLOOMING =
                TalviLor.id("textures/entity/spore_warden_blooming.png");

        Model() {
            super(TalviLor.id("spore_warden"));
        }

        /** Phase 2 and above use the blooming texture. */
        @Override
        public Identifier getTextureResource(GeoRenderState renderState) {
            // With no PHASE data the phase is taken as 1, so the default texture is kept.
            int phase = renderState.getOrDefaultGeckolibData(PHASE, 1);
            // Any phase of 2 or higher picks BLOOMING, and lower phases use the texture the
            // defaulted model derives from the model id.
            return phase >= 2 ? BLOOMING : super.getTextureResource(renderState);
        }
    }

    /** Glow layer that stops drawing late in the death sequence. */
    static final class GlowLayer extends AutoGlowingGeoLayer<SporeWardenEntity, Void, LivingEntityRenderState> {
        GlowLayer(GeoRenderer<SporeWardenEntity, Void, LivingEntityRenderState> renderer) {
            super(renderer);
        }

        @Override
        protected @Nullable RenderType getRenderType(LivingEntityRenderState renderState) {
            // From death tick 55 onward, returning null makes the layer skip its draw, while the
            // base model keeps rendering.
            if (renderState.deathTime >= 55.0F) {
                return null;
            }
            return super.getRenderType(renderState);
        }
    }
}
