/*
 * Renders the bellwether through GeckoLib, using BellwetherModel plus an added glow layer. Each
 * frame, addRenderData copies the entity's phase, horn damage and action ordinal into the render
 * state under data tickets. The model's texture choice and adjustModelBonesForRender then read
 * these back from the state rather than from the entity. Bone adjustments hide the orbit before
 * phase 2, hide horns according to damage and turn the neck and head while idle. Culling bounds,
 * death tilt and the hurt overlay are also overridden.
 */
package dev.talvilor.bellwether.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import dev.talvilor.bellwether.BellwetherEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

public class BellwetherRenderer extends GeoEntityRenderer<BellwetherEntity, LivingEntityRenderState> {

    /**
     * Render-state keys; they are package-visible so BellwetherModel can read PHASE.
     */
    static final DataTicket<Integer> PHASE = DataTicket.create("bellwether_phase", Integer.class);
    static final DataTicket<Integer> HORN_DAMAGE = DataTicket.create("bellwether_horn_damage", Integer.class);
    static final DataTicket<Integer> ACTION = DataTicket.create("bellwether_action", Integer.class);

    /** Order in which horn bones are hidden as horn damage rises. */
    private static final String[] HORN_BREAK_ORDER =
            {"horn_R_3", "horn_R_2", "horn_R_1", "horn_L_3", "horn_L_2"};

    public BellwetherRenderer(EntityRendererProvider.Context context) {
        super(context, new BellwetherModel());
        withRenderLayer(BellwetherGlowLayer::new);
        this.shadowRadius = 2.0F;
    }

    @Override
    public void addRenderData(BellwetherEntity animatable, @Nullable Void relatedObject,
                              LivingEntityRenderState renderState, float partialTick) {
        renderState.addGeckolibData(PHASE, animatable.getPhase());
        renderState.addGeckolibData(HORN_DAMAGE, animatable.getHornDamage());
        // The action is stored as its ordinal so the ticket stays an Integer; it is compared
        // against Action.NONE.ordinal() when posing bones.
        renderState.addGeckolibData(ACTION, animatable.getAction().ordinal());
    }

    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo,
                                          BoneSnapshots snapshots) {
        LivingEntityRenderState state = renderPassInfo.renderState();
        // When a ticket is missing, the defaults apply: phase 1, horn damage 0 and action 0.
        int phase = state.getOrDefaultGeckolibData(PHASE, 1);

        // The orbit bones only show from phase 2 on.
        if (phase < 2) {
            // ifPresent does nothing if the model lacks the bone; skipping children as well hides
            // everything parented under the orbit.
            snapshots.ifPresent("orbit", s -> s.skipRender(true).skipChildrenRender(true));
        }

        // Hide one horn per point of horn damage.
        int remaining = Math.min(state.getOrDefaultGeckolibData(HORN_DAMAGE, 0), HORN_BREAK_ORDER.length);
        for (int i = 0; i < remaining; i++) {
            String horn = HORN_BREAK_ORDER[i];
            snapshots.ifPresent(horn, s -> s.skipRender(true).skipChildrenRender(true));
        }

        // While idle and alive, neck and head turn toward the look direction.
        boolean neutral = state.getOrDefaultGeckolibData(ACTION, 0) == BellwetherEntity.Action.NONE.ordinal()
                && state.deathTime <= 0.0F;
        if (neutral) {
            // yRot is clamped to ±50 degrees and xRot to -25..35 degrees; for example, a yRot of
            // 80 becomes 50 degrees, about 0.873 radians.
            float yaw = Mth.clamp(state.yRot, -50.0F, 50.0F) * Mth.DEG_TO_RAD;
            float pitch = Mth.clamp(state.xRot, -25.0F, 35.0F) * Mth.DEG_TO_RAD;
            // The turn is split between neck and head (45% and 55% of yaw, 40% and 60% of pitch)
            // and subtracted from the animated rotation, so it layers onto the current pose
            // instead of replacing it; 0.873 rad of yaw turns the neck by 0.39 and the head by
            // 0.48.
            snapshots.ifPresent("neck", s -> s.setRotY(s.getRotY() - yaw * 0.45F).setRotX(s.getRotX() - pitch * 0.4F));
            snapshots.ifPresent("head", s -> s.setRotY(s.getRotY() - yaw * 0.55F).setRotX(s.getRotX() - pitch * 0.6F));
        }
    }

    /**
     * The culling box grows by 3 blocks on each horizontal side and by 0.5 above and below.
     */
    @Override
    protected AABB getBoundingBoxForCulling(BellwetherEntity entity, float partialTicks) {
        // Inflate the hitbox so parts reaching past it aren't culled early.
        return entity.getBoundingBox().inflate(3.0, 0.5, 3.0);
    }

    protected float getDeathMaxRotation(GeoRenderState renderState) {
        // No death tilt.
        return 0.0F;
    }

    /**
     * u passes the caller's flash value straight through; only the v row depends on hurtTime and
     * deathTime.
     */
    @Override
    public int getPackedOverlay(BellwetherEntity entity, @Nullable Void relatedObject, float u, float partialTick) {
        // Hurt tint only while hurt and not yet dying.
        return OverlayTexture.pack(
                OverlayTexture.u(u),
                OverlayTexture.v(entity.hurtTime > 0 && entity.deathTime == 0));
    }
}
