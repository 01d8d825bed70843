/*
 * Draws two boss props as GeckoLib models: a sandstorm funnel and a hurled glass shard, each with
 * an auto-glowing layer and a culling box larger than its hitbox. The shard renderer works in two
 * steps. First, addRenderData stores the entity's interpolated yaw and pitch in the render state
 * under two data tickets. Later, adjustModelBonesForRender reads those values back and turns the
 * "shard" bone to match. The funnel needs no per-frame data and only sets its model, layer, shadow
 * and culling box.
 */
package dev.talvilor.dunesovereign.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import dev.talvilor.TalviLor;
import dev.talvilor.dunesovereign.GlassShard;
import dev.talvilor.dunesovereign.SandstormFunnel;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/** Renderers for the Sovereign's props: the sandstorm funnel and the glass shards. */
public final class DunePropRenderer {

    /**
     * The class only holds the two nested renderers, so the private constructor keeps it from
     * being instantiated.
     */
    private DunePropRenderer() {}

    /** The sandstorm funnel. */
    public static class Funnel extends GeoEntityRenderer<SandstormFunnel, EntityRenderState> {
        /**
         * Loads the model assets under the "sandstorm_funnel" id and adds the glow layer, with a
         * wide shadow to match the funnel's footprint.
         */
        public Funnel(EntityRendererProvider.Context context) {
            super(context, new DefaultedEntityGeoModel<>(TalviLor.id("sandstorm_funnel")));
            withRenderLayer(AutoGlowingGeoLayer::new);
            shadowRadius = 0.9F;
        }

        /**
         * The culling box is 2.5 blocks wider on each horizontal side and 3 blocks taller at each
         * end. This keeps the funnel drawn while any part of that enlarged box is in view, even
         * when the hitbox itself is off-screen.
         */
        @Override
        protected AABB getBoundingBoxForCulling(SandstormFunnel entity, float partialTicks) {
            return entity.getBoundingBox().inflate(2.5, 3.0, 2.5);
        }
    }

    /**
     * A hurled glass shard. The entity's interpolated yaw and pitch are buffered into the
     * render state and applied as rotY / -rotX on the model's "shard" bone.
     */
    public static class Shard extends GeoEntityRenderer<GlassShard, EntityRenderState> {
        /**
         * These keys carry the rotation, in degrees, from addRenderData to
         * adjustModelBonesForRender within the same frame.
         */
        static final DataTicket<Float> YAW = DataTicket.create("glass_shard_yaw", Float.class);
        static final DataTicket<Float> PITCH = DataTicket.create("glass_shard_pitch", Float.class);

        public Shard(EntityRendererProvider.Context context) {
            super(context, new DefaultedEntityGeoModel<>(TalviLor.id("glass_shard")));
            withRenderLayer(AutoGlowingGeoLayer::new);
            shadowRadius = 0.15F;
        }

        /**
         * Blends the previous tick's rotation with the current one by partialTick. For example,
         * yRotO 10, yRot 20 and partialTick 0.5 store a yaw of 15.
         */
        @Override
        @SuppressWarnings("DataFlowIssue")
        public void addRenderData(GlassShard shard, @Nullable Void relatedObject, EntityRenderState state, float partialTick) {
            state.addGeckolibData(YAW, Mth.lerp(partialTick, shard.yRotO, shard.getYRot()));
            state.addGeckolibData(PITCH, Mth.lerp(partialTick, shard.xRotO, shard.getXRot()));
        }

        /**
         * Missing values fall back to 0, and degrees become radians, so a stored yaw of 90 turns
         * the bone by about 1.571. If the model has no "shard" bone, ifPresent does nothing.
         */
        public void adjustModelBonesForRender(RenderPassInfo<EntityRenderState> info, BoneSnapshots snapshots) {
            var yaw = info.renderState().getOrDefaultGeckolibData(YAW, 0F) * Mth.DEG_TO_RAD;
            var pitch = info.renderState().getOrDefaultGeckolibData(PITCH, 0F) * Mth.DEG_TO_RAD;
            // Aim the "shard" bone along the entity's rotation: rotY(yaw), then rotX(-pitch).
            snapshots.ifPresent("shard", s -> s.setRotY(yaw).setRotX(-pitch));
        }

        /**
         * Inflates the box by 1.5 on every axis, so the small shard is culled only when it is well
         * out of view.
         */
        @Override
        protected AABB getBoundingBoxForCulling(GlassShard entity, float partialTicks) {
            return entity.getBoundingBox().inflate(1.5, 1.5, 1.5);
        }
    }
}
