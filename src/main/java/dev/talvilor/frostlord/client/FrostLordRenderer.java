/*
 * Renders the Frost Lord with GeckoLib at 1.6 scale with a glow layer. addRenderData copies the
 * phase and action from the entity into the render state through two data tickets. The model and
 * adjustModelBonesForRender then read those tickets back, so they need addRenderData to have run
 * first for the same state. The bone pass hides parts by phase and action and turns the neck and
 * head toward the look direction.
 */
package dev.talvilor.frostlord.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import dev.talvilor.frostlord.FrostLordEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

public class FrostLordRenderer extends GeoEntityRenderer<FrostLordEntity, LivingEntityRenderState> {

    /**
     * Tickets carry entity values into the render state, since the render methods here see only
     * the state and not the entity.
     */
    static final DataTicket<Integer> PHASE = DataTicket.create("frost_lord_phase", Integer.class);
    /**
     * The action is stored as its enum ordinal and compared against ordinals when it is read back.
     */
    static final DataTicket<Integer> ACTION = DataTicket.create("frost_lord_action", Integer.class);

    public FrostLordRenderer(EntityRendererProvider.Context context) {
        super(context, new FrostLordModel());
        withRenderLayer(FrostLordGlowLayer::new);
        withScale(FrostLordEntity.MODEL_SCALE);
        // The 2.4 shadow radius matches the enlarged model.
        this.shadowRadius = 2.4F;
    }

    @Override
    public void addRenderData(FrostLordEntity animatable, @Nullable Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
        renderState.addGeckolibData(PHASE, animatable.getPhase());
        renderState.addGeckolibData(ACTION, animatable.getAction().ordinal());
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
        LivingEntityRenderState state = renderPassInfo.renderState();
        // With no stored action the value falls back to 0.
        int action = state.getOrDefaultGeckolibData(ACTION, 0);
        // Hide the orbit in phase one and while dying
        if (state.getOrDefaultGeckolibData(PHASE, 1) < 2 || action == FrostLordEntity.Action.DYING.ordinal()) {
            snapshots.ifPresent("orbit", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
        }
        // The frost orb shows only during the barrage and tomb attacks
        if (action != FrostLordEntity.Action.BARRAGE.ordinal() && action != FrostLordEntity.Action.TOMB.ordinal()) {
            snapshots.ifPresent("frost_orb", snapshot -> snapshot.skipRender(true));
        }
        // While idle and alive, turn neck and head toward the look direction, clamped and
        // split between the two bones.
        if (action == FrostLordEntity.Action.NONE.ordinal() && state.deathTime <= 0.0F) {
            // The yaw is clamped to plus or minus 50 degrees. A yRot of 70 becomes 50 degrees,
            // about 0.873 rad.
            float yaw = Mth.clamp(state.yRot, -50.0F, 50.0F) * Mth.DEG_TO_RAD;
            float pitch = Mth.clamp(state.xRot, -30.0F, 35.0F) * Mth.DEG_TO_RAD;
            // The neck takes 0.4 and the head 0.6 of the turn, so together they give the full
            // clamped angle. For 50 degrees that is about 0.349 and 0.524 rad, subtracted from the
            // animated rotation.
            snapshots.ifPresent("neck", snapshot -> snapshot.setRotY(snapshot.getRotY() - 0.4F * yaw).setRotX(snapshot.getRotX() - 0.4F * pitch));
            snapshots.ifPresent("head", snapshot -> snapshot.setRotY(snapshot.getRotY() - 0.6F * yaw).setRotX(snapshot.getRotX() - 0.6F * pitch));
        }
    }

    @Override
    protected AABB getBoundingBoxForCulling(FrostLordEntity entity, float partialTicks) {
        // The culling box is widened by 6 horizontally and 2 vertically, so the scaled model is
        // not culled while its hitbox is just off screen.
        return entity.getBoundingBox().inflate(6.0, 2.0, 6.0);
    }

    @Override
    protected float getDeathMaxRotation(GeoRenderState renderState) {
        // A maximum rotation of zero keeps the body upright during the death animation instead of
        // tipping over.
        return 0.0F;
    }

    @Override
    public int getPackedOverlay(FrostLordEntity entity, @Nullable Void relatedObject, float u, float partialTick) {
        // The red hurt tint shows only while the boss is alive, which keeps the dying animation
        // free of the flash.
        return OverlayTexture.pack(OverlayTexture.u(u), OverlayTexture.v(entity.hurtTime > 0 && entity.deathTime == 0));
    }
}
