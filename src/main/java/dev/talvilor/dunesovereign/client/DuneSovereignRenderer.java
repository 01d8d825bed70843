/*
 * Draws the Dune Sovereign GeckoLib model at 1.35× scale. Each frame, addRenderData copies phase,
 * action, the broken-obelisk mask and an interpolated ring angle from the entity into the render
 * state. adjustModelBonesForRender and the nested Model read those values back. They spin the
 * obelisk ring, hide broken obelisks, add damped head tracking and switch to the solar texture.
 * GlowLayer uses the state's death time to turn the emissive pass off late in the death animation.
 * getPackedOverlay keeps the red hurt tint off once death begins.
 */
package dev.talvilor.dunesovereign.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import dev.talvilor.TalviLor;
import dev.talvilor.dunesovereign.DuneSovereignEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/** Renders Dune Sovereign with its orbiting obelisk ring, phase texture and head tracking. */
public class DuneSovereignRenderer extends GeoEntityRenderer<DuneSovereignEntity, LivingEntityRenderState> {
    /**
     * These keys are written once per frame in addRenderData. Model reads PHASE, and
     * adjustModelBonesForRender reads the other three.
     */
    static final DataTicket<Integer> PHASE = DataTicket.create("dune_sovereign_phase", Integer.class);
    static final DataTicket<Integer> ACTION = DataTicket.create("dune_sovereign_action", Integer.class);
    static final DataTicket<Integer> BROKEN_OBELISKS = DataTicket.create("dune_sovereign_broken_obelisks", Integer.class);
    static final DataTicket<Float> ORBIT_ANGLE = DataTicket.create("dune_sovereign_orbit_angle", Float.class);

    /**
     * Uses the nested Model for phase-based textures and GlowLayer for the emissive pass, instead
     * of the plain glowing layer.
     */
    public DuneSovereignRenderer(EntityRendererProvider.Context context) {
        super(context, new Model());
        withRenderLayer(GlowLayer::new);
        withScale(DuneSovereignEntity.MODEL_SCALE);
        shadowRadius = 2.0F;
    }

    /**
     * The action is stored as its ordinal, so the readers compare it against Action ordinals.
     */
    @Override
    @SuppressWarnings("DataFlowIssue")
    public void addRenderData(DuneSovereignEntity sovereign, @Nullable Void relatedObject, LivingEntityRenderState state, float partialTick) {
        state.addGeckolibData(PHASE, sovereign.getPhase());
        state.addGeckolibData(ACTION, sovereign.getAction().ordinal());
        state.addGeckolibData(BROKEN_OBELISKS, sovereign.getBrokenObeliskMask());
        // The ring angle is advanced by this frame's share of the spin rate, which is faster
        // from phase 2 on. No spin while grounded or dying.
        float spinRate = sovereign.getPhase() >= 2 ? 0.085F : 0.055F;
        // For example, in phase 2 with an orbit angle of 1.0 and partialTick 0.5, the stored angle
        // is 1.0 + 0.085 × 0.5 = 1.0425. While grounded, dead or dying, the stored angle is simply
        // 1.0.
        boolean spinning = sovereign.isAlive() && !sovereign.isGrounded()
                && sovereign.getAction() != DuneSovereignEntity.Action.DYING;
        state.addGeckolibData(ORBIT_ANGLE, sovereign.getOrbitAngle()
                + (spinning ? spinRate * partialTick : 0F));
    }

    /**
     * Each read has a default, so a state without buffered data shows an unbroken ring at angle 0
     * with the idle action.
     */
    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots snapshots) {
        var buffered = info.renderState();
        int action = buffered.getOrDefaultGeckolibData(ACTION, 0);
        int broken = buffered.getOrDefaultGeckolibData(BROKEN_OBELISKS, 0);
        float orbitAngle = buffered.getOrDefaultGeckolibData(ORBIT_ANGLE, 0F);

        // The whole ring bone is turned, so all four obelisk children orbit together.
        snapshots.ifPresent("obelisk_ring", snapshot -> snapshot.setRotY(orbitAngle));
        for (int i = 0; i < DuneSovereignEntity.OBELISKS; i++) {
            // Obelisk i is hidden together with its child bones when bit i of the mask is set. All
            // four are hidden while the action is GROUNDED.
            if ((broken & (1 << i)) != 0 || action == DuneSovereignEntity.Action.GROUNDED.ordinal()) {
                // The loop variable is copied to a final local so the lambda can capture it.
                final int index = i;
                snapshots.ifPresent("obelisk_" + index, snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
            }
        }
        // While idle and alive, chest and head turn a damped share of the look rotation.
        if (action == DuneSovereignEntity.Action.NONE.ordinal() && buffered.deathTime <= 0) {
            // For example, a yRot of 60 clamps to 45, about 0.785 rad. The chest then turns by
            // about -0.236 and the head by about -0.432.
            float yaw = Mth.clamp(buffered.yRot, -45F, 45F) * Mth.DEG_TO_RAD;
            float pitch = Mth.clamp(buffered.xRot, -20F, 25F) * Mth.DEG_TO_RAD;
            snapshots.ifPresent("chest", snapshot -> snapshot.setRotY(snapshot.getRotY() - yaw * 0.3F));
            snapshots.ifPresent("head", snapshot -> snapshot.setRotY(snapshot.getRotY() - yaw * 0.55F)
                    .setRotX(snapshot.getRotX() - pitch * 0.4F));
        }
    }

    /**
     * A 4.5-block horizontal and 3-block vertical margin keeps the scaled-up model and its
     * orbiting ring from being culled while still partly on screen.
     */
    @Override
    protected AABB getBoundingBoxForCulling(DuneSovereignEntity entity, float partialTicks) {
        return entity.getBoundingBox().inflate(4.5, 3.0, 4.5);
    }

    protected float getDeathMaxRotation(GeoRenderState renderState) {
        return 0F; // no sideways topple on death
    }

    @Override
    @SuppressWarnings("DataFlowIssue")
    public int getPackedOverlay(DuneSovereignEntity entity, @Nullable Void relatedObject, float u, float partialTick) {
        // The red hurt overlay shows only while hurtTime is positive and deathTime is still 0, so
        // the death animation is drawn without the red tint.
        return OverlayTexture.pack(OverlayTexture.u(u), OverlayTexture.v(entity.hurtTime > 0 && entity.deathTime == 0));
    }

    /** Uses the solar texture from phase 2 on. */
    static final class Model extends DefaultedEntityGeoModel<DuneSovereignEntity> {
        /**
         * The solar texture replaces the default texture, which comes from the "dune_sovereign"
         * asset id.
         */
        private static final Identifier SOLAR = TalviLor.id("textures/entity/dune_sovereign_solar.png");

        Model() {
            super(TalviLor.id("dune_sovereign"));
        }

        @Override
        public Identifier getTextureResource(GeoRenderState renderState) {
            // If PHASE was never buffered, it defaults to 1 and the default texture is used.
            int phase = renderState.getOrDefaultGeckolibData(PHASE, 1);
            return phase >= 2 ? SOLAR : super.getTextureResource(renderState);
        }
    }

    /** The shared glow layer, turned off once the death animation reaches 50 ticks. */
    static final class GlowLayer extends AutoGlowingGeoLayer<DuneSovereignEntity, Void, LivingEntityRenderState> {
        GlowLayer(GeoRenderer<DuneSovereignEntity, Void, LivingEntityRenderState> renderer) {
            super(renderer);
        }

        @Override
        protected @Nullable RenderType getRenderType(LivingEntityRenderState renderState) {
            // Returning null means the layer draws nothing for that frame. Below 50 ticks, the
            // inherited glowing render type is used.
            if (renderState.deathTime >= 50) {
                return null;
            }
            return super.getRenderType(renderState);
        }
    }
}
