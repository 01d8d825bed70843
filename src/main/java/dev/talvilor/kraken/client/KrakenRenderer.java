/*
 * GeckoLib renderer for the kraken body. Each frame, addRenderData copies phase, severed mask,
 * grab limb, reach and a per-action wave amplitude from the entity into the render state as data
 * tickets. The model's texture choice and adjustModelBonesForRender read these back, with
 * defaults, instead of touching the entity. applyRotations adds a pitch about a raised pivot. The
 * remaining overrides widen culling, keep the body upright on death and limit the hurt flash to
 * the living kraken.
 */
package dev.talvilor.kraken.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.talvilor.TalviLor;
import dev.talvilor.kraken.ArmRig;
import dev.talvilor.kraken.KrakenEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * The Fathom Kraken.
 *
 * <p>Besides the model and its glow layer, this renderer swaps the texture in
 * the second phase, pitches the body with its aim, shortens severed arms,
 * stretches the reaching arm, and drives an idle wave on the remaining arms
 * and a flutter on the fins.</p>
 */
public class KrakenRenderer extends GeoEntityRenderer<KrakenEntity, LivingEntityRenderState> {

    /** Height of the pitch pivot above the entity origin, in blocks. */
    private static final float PIVOT = 1.375f;

    /**
     * Read back with getOrDefaultGeckolibData; the defaults mean phase 1, no severed limbs, no
     * grabbing limb (-1), reach 1 and a wave of 4 degrees.
     */
    static final DataTicket<Integer> PHASE = DataTicket.create("kraken_phase", Integer.class);
    static final DataTicket<Integer> SEVERED = DataTicket.create("kraken_severed", Integer.class);
    static final DataTicket<Integer> GRAB_LIMB = DataTicket.create("kraken_grab_limb", Integer.class);
    static final DataTicket<Float> REACH = DataTicket.create("kraken_reach", Float.class);
    static final DataTicket<Float> WAVE = DataTicket.create("kraken_wave", Float.class);

    public KrakenRenderer(EntityRendererProvider.Context context) {
        super(context, new Model());
        // Adds the glow layer and sets a wide shadow to match the body size.
        withRenderLayer(GlowLayer::new);
        this.shadowRadius = 2f;
    }

    static final class Model extends DefaultedEntityGeoModel<KrakenEntity> {
        private static final Identifier ENRAGED = TalviLor.id("textures/entity/fathom_kraken_enraged.png");

        Model() {
            super(TalviLor.id("fathom_kraken"));
        }

        /**
         * Uses the enraged texture from the second phase on.
         */
        @Override
        public Identifier getTextureResource(GeoRenderState renderState) {
            // A missing phase ticket counts as phase 1, giving the default texture.
            int phase = renderState.getOrDefaultGeckolibData(PHASE, 1);
            return phase >= 2 ? ENRAGED : super.getTextureResource(renderState);
        }
    }

    /**
     * The glow layer, dropped late in the death animation.
     */
    static final class GlowLayer
            extends AutoGlowingGeoLayer<KrakenEntity, Void, LivingEntityRenderState> {

        GlowLayer(GeoRenderer<KrakenEntity, Void, LivingEntityRenderState> renderer) {
            super(renderer);
        }

        @Override
        protected @Nullable RenderType getRenderType(LivingEntityRenderState renderState) {
            // From deathTime 90 on it returns no render type, so the glow is not drawn for the
            // rest of the death animation.
            return renderState.deathTime >= 90f
                    ? null
                    : super.getRenderType(renderState);
        }
    }

    @Override
    public void addRenderData(KrakenEntity animatable, @Nullable Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
        renderState.addGeckolibData(PHASE, animatable.getPhase());
        renderState.addGeckolibData(SEVERED, animatable.severedMask());
        renderState.addGeckolibData(GRAB_LIMB, animatable.grabLimb());
        renderState.addGeckolibData(REACH, animatable.reach());
        // Wave amplitude in degrees per action: 7 for calm states, 1.5 while ramming or in the
        // maelstrom, 3 while dying or stunned, and 4 otherwise. It is turned into radians when the
        // bones are adjusted.
        renderState.addGeckolibData(WAVE, switch (animatable.getAction()) {
            case SPOUT, NONE, RISE -> 7f;
            case MAELSTROM, RAM_WINDUP, RAM -> 1.5f;
            case DYING, BEACHED, STAGGER, DAZED -> 3f;
            default -> 4f;
        });
    }

    @Override
    protected void applyRotations(RenderPassInfo<LivingEntityRenderState> renderInfo, PoseStack poseStack, float nativeScale) {
        super.applyRotations(renderInfo, poseStack, nativeScale);

        LivingEntityRenderState renderState = renderInfo.renderState();
        // Pitch the whole body around the pivot.
        poseStack.translate(0, PIVOT, 0);
        poseStack.rotateDegrees(Axis.XP, -renderState.xRot);
        poseStack.translate(0, -PIVOT, 0);
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderInfo, BoneSnapshots boneSnapshots) {
        LivingEntityRenderState renderState = renderInfo.renderState();
        int severed = renderState.getOrDefaultGeckolibData(SEVERED, 0);
        int grabLimb = renderState.getOrDefaultGeckolibData(GRAB_LIMB, -1);
        float reach = renderState.getOrDefaultGeckolibData(REACH, 1f);
        // For example, 7 degrees becomes about 0.122 radians.
        float amplitude = renderState.getOrDefaultGeckolibData(WAVE, 4f) * Mth.DEG_TO_RAD;
        float time = renderState.ageInTicks;

        // Arms are bones arm_0 to arm_7 with numbered segments; ifPresent skips any bone the model
        // lacks.
        for (int limb = 0; limb < 8; limb++) {
            String arm = "arm_" + limb;

            // A severed limb: shorten the root to a stump and hide the rest.
            if ((severed & 1 << limb) != 0) {
                boneSnapshots.ifPresent(arm + "_1", b -> b.setScaleZ(b.getScaleZ() * 0.55f));
                boneSnapshots.ifPresent(arm + "_2", b -> b.skipRender(true).skipChildrenRender(true));
                continue;
            }

            // Only the grabbing arm, and only when reach exceeds 1, is stretched along Z at the
            // root; it skips the idle wave.
            if (limb == grabLimb && reach > 1f) {
                boneSnapshots.ifPresent(arm + "_1", b -> b.setScaleZ(b.getScaleZ() * reach));
                continue;
            }

            // The segment count comes from ArmRig; the wave starts at segment 2, so the root
            // segment never waves.
            int segments = ArmRig.lengths(limb).length;
            // Idle wave along the segments, offset per limb.
            for (int k = 2; k <= segments; k++) {
                // time*0.11 sets the speed, -k*0.75 delays each further segment so the wave
                // travels outward, and limb*1.7 puts the arms out of step. The Y swing uses cos at
                // 0.8 of the rate and 0.6 of the amplitude.
                float phase = time * 0.11f - k * 0.75f + limb * 1.7f;
                float rx = Mth.sin(phase) * amplitude;
                float ry = Mth.cos(phase * 0.8f + limb) * amplitude * 0.6f;
                String bone = arm + "_" + k;
                boneSnapshots.ifPresent(bone, b -> b.setRotation(b.getRotX() + rx, b.getRotY() + ry, b.getRotZ()));
            }
        }

        // Fin flutter.
        float fin = Mth.sin(time * 0.25f) * 10f * Mth.DEG_TO_RAD;
        // The fins turn by opposite amounts so they mirror each other, swinging up to 10 degrees
        // with a period of about 25 ticks.
        boneSnapshots.ifPresent("fin_L", b -> b.setRotZ(b.getRotZ() + fin));
        boneSnapshots.ifPresent("fin_R", b -> b.setRotZ(b.getRotZ() - fin));
    }

    /**
     * Widened well past the entity's box so the outstretched arms are not
     * culled.
     */
    @Override
    protected AABB getBoundingBoxForCulling(KrakenEntity entity, float partialTicks) {
        // Grows the box by 14 blocks on each horizontal side and 8 above and below.
        return entity.getBoundingBox().inflate(14, 8, 14);
    }

    /**
     * No tip-over on death.
     */
    @Override
    protected float getDeathMaxRotation(GeoRenderState renderState) {
        // Returning 0 keeps the body upright through the death animation.
        return 0f;
    }

    /**
     * The hurt flash, suppressed once the death animation has started.
     */
    @Override
    public int getPackedOverlay(KrakenEntity entity, @Nullable Void relatedObject, float u, float partialTick) {
        // The second overlay coordinate turns on the red hurt tint only while hurtTime is positive
        // and deathTime is still 0.
        return OverlayTexture.pack(OverlayTexture.u(u), OverlayTexture.v(entity.hurtTime > 0 && entity.deathTime == 0));
    }
}
