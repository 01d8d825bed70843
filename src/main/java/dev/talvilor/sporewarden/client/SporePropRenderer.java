/*
 * Supplies two GeckoLib renderers for Spore Warden hazard entities, each building a defaulted
 * model from a single model id and stacking the auto-glow layer on top. Prop is generic over any
 * GeoEntity and enlarges its culling box, so one class serves several model ids. Shroom uses the
 * living-entity render state so it can show the hit flash.
 */
package dev.talvilor.sporewarden.client;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import dev.talvilor.TalviLor;
import dev.talvilor.sporewarden.SporeShroom;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/** GeckoLib renderers for the Spore Warden's hazard entities. */
public final class SporePropRenderer {

    private SporePropRenderer() {}

    /** Orbs and root snares: plain model + auto glow, bigger culling box than the bare entity hitbox. */
    public static class Prop<T extends Entity & GeoEntity> extends GeoEntityRenderer<T, EntityRenderState> {
        /**
         * The model string becomes a mod-namespaced id, and the defaulted model derives its asset
         * paths from that single id.
         */
        public Prop(EntityRendererProvider.Context context, String model) {
            super(context, new DefaultedEntityGeoModel<>(TalviLor.id(model)));
            // The glow layer is registered once here, so every instance draws it on top of the
            // base model.
            withRenderLayer(AutoGlowingGeoLayer::new);
            shadowRadius = 0.2F;
        }

        @Override
        protected AABB getBoundingBoxForCulling(T entity, float partialTicks) {
            // The hitbox grows by 1.5 blocks on each horizontal side and 2 vertically, so the
            // model is kept while it pokes past the hitbox at the screen edge.
            return entity.getBoundingBox().inflate(1.5, 2.0, 1.5);
        }
    }

    /** Spore shroom: living-entity render state, auto glow and hit-flash. */
    public static class Shroom extends GeoEntityRenderer<SporeShroom, LivingEntityRenderState> {
        /**
         * The model id is fixed here, unlike Prop, so this renderer serves only the shroom.
         */
        public Shroom(EntityRendererProvider.Context context) {
            super(context, new DefaultedEntityGeoModel<>(TalviLor.id("spore_shroom")));
            withRenderLayer(AutoGlowingGeoLayer::new);
            shadowRadius = 0.7F;
        }

        @Override
        public int getPackedOverlay(SporeShroom entity, @Nullable Void relatedObject, float u, float partialTick) {
            // The red hurt tint is picked only while hurtTime is positive and deathTime is still
            // zero, so a dying shroom plays out without the flash.
            return OverlayTexture.pack(OverlayTexture.u(u),
                    OverlayTexture.v(entity.hurtTime > 0 && entity.deathTime == 0));
        }
    }
}
